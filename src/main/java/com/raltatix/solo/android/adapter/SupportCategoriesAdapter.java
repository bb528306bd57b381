/*
 * Shows each SupportCategories entry as a checkbox card inflated from card_support_category,
 * labelled with its category text. Tapping the surrounding container toggles the checkbox and then
 * reports the category with its new checked state to the CardListener. The listener can use these
 * calls to track which categories are selected. The list is stored by reference, and getItemCount
 * reads its current size.
 */
package com.raltatix.solo.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.support.LogTicketActivity;

import java.util.List;

public class SupportCategoriesAdapter extends RecyclerView.Adapter<SupportCategoriesAdapter.SupportCategoriesViewHolder> {

    private CardListener listener;
    private List<LogTicketActivity.SupportCategories> categoriesList;

    public SupportCategoriesAdapter(List<LogTicketActivity.SupportCategories> itemsList, CardListener listener){
        this.listener = listener;
        this.categoriesList = itemsList;
    }

    @Override
    public SupportCategoriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_support_category, parent, false);
        return new SupportCategoriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SupportCategoriesViewHolder holder, int position) {
        // The click handler captures this entry, so a tap reports the category most recently bound
        // to this holder.
        final LogTicketActivity.SupportCategories currentCategory = categoriesList.get(position);
        holder.checkBoxButton.setText(currentCategory.getCategory());

        holder.checkBoxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling before reading isChecked makes the listener receive the state after the
                // tap, e.g. an unchecked box becomes checked and the listener gets true.
                holder.checkBoxButton.toggle();
                // Without a listener the checkbox still toggles; only the notification is skipped.
                if(listener != null)
                    listener.onCardClicked(currentCategory, holder.checkBoxButton.isChecked());
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoriesList.size();
    }

    public static class SupportCategoriesViewHolder extends RecyclerView.ViewHolder{

        private final CheckBox checkBoxButton;
        private final RelativeLayout checkBoxContainer;

        SupportCategoriesViewHolder(View v){
            super(v);
            checkBoxButton = (CheckBox) v.findViewById(R.id.support_category_check_box_button);
            // Clicks on this container, not on the checkbox alone, drive the toggle in
            // onBindViewHolder.
            checkBoxContainer = (RelativeLayout) v.findViewById(R.id.support_category_card);
        }
    }

    public interface CardListener {
        void onCardClicked(LogTicketActivity.SupportCategories category, boolean isChecked);
    }
}
