/*
 * Binds a list of SupportInformation entries to RecyclerView cards inflated from
 * card_phone_number, showing each entry's region and work hours. onCreateViewHolder inflates a
 * card and wraps it in a PhoneNumberViewHolder that looks up its views once. onBindViewHolder
 * fills those views and attaches a click handler that forwards the item position and holder to the
 * CardListener. The list is stored by reference, so its size at each getItemCount call decides how
 * many cards appear.
 */
package com.raltatix.solo.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.support.CallSupportActivity;

import java.util.List;

public class PhoneListAdapter extends RecyclerView.Adapter<PhoneListAdapter.PhoneNumberViewHolder> {

    private final CardListener listener;
    private final List<CallSupportActivity.SupportInformation> phoneNumbers;

    public PhoneListAdapter(List<CallSupportActivity.SupportInformation> numbers, CardListener listener){
        this.listener = listener;
        this.phoneNumbers = numbers;
    }

    @Override
    public PhoneNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; passing the parent
        // still lets the layout's params apply.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_phone_number, parent, false);
        return new PhoneNumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PhoneNumberViewHolder holder, final int position) {
        final CallSupportActivity.SupportInformation currentPhoneNumber = phoneNumbers.get(position);

        holder.country.setText(currentPhoneNumber.getRegion());
        holder.workHours.setText(currentPhoneNumber.getWorkHours());

        // The handler keeps the position this holder was bound with rather than looking it up at
        // click time.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps on the card do nothing.
                if(listener != null)
                    listener.onCardClicked(position, holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return phoneNumbers.size();
    }

    public static class PhoneNumberViewHolder extends RecyclerView.ViewHolder {

        private final TextView country;
        private final TextView workHours;
        private final View cardView;
        private final View popUpMenuAnchorView;

        PhoneNumberViewHolder(View v){
            super(v);
            country = (TextView) v.findViewById(R.id.phone_number_country);
            workHours = (TextView) v.findViewById(R.id.phone_number_hours);

            cardView = v.findViewById(R.id.phone_number_card);

            // The anchor is the whole inflated root, not the inner card view, so a caller
            // positioning a popup gets the full card bounds.
            this.popUpMenuAnchorView = v;
        }

        public View getPopUpMenuAnchorView(){
            return popUpMenuAnchorView;
        }

    }

    public interface CardListener {
        void onCardClicked(int itemPosition, PhoneNumberViewHolder holder);
    }
}
