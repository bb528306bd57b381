/*
 * Abstract RecyclerView adapter that gives single-choice radio behavior. Each row is inflated from
 * a radio item layout. Clicking a row stores its adapter position as the selection and rebinds all
 * rows, so only the row whose position equals selectedItem is checked. Subclasses supply the item
 * count and may extend binding.
 */
package com.raltatix.solo.android.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.raltatix.solo.android.R;

public abstract class RadioRecyclerViewAdapter extends RecyclerView.Adapter<RadioRecyclerViewAdapter.ViewHolder> {
    /**
     * Starts at 0, so the first row shows as checked until another is clicked; assigning it
     * directly also needs a notifyDataSetChanged call to refresh the rows.
     */
    public int selectedItem;
    private LayoutInflater inflater;

    public RadioRecyclerViewAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.radio_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.radioButton.setChecked(selectedItem == position);
    }

    public void onItemClicked(int position) {
        selectedItem = position;
        // Rebinding every row clears the previously checked button as well as checking the new
        // one.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View selectableRadioItem;
        public RadioButton radioButton;

        public ViewHolder(View view) {
            super(view);
            selectableRadioItem = view.findViewById(R.id.selectable_radio_item);
            radioButton = (RadioButton) view.findViewById(R.id.radio_button);

            selectableRadioItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION (-1) while the layout is changing,
                    // which would store -1 and leave no row checked.
                    onItemClicked(getAdapterPosition());
                }
            });
        }
    }
}
