/*
 * Shows a GoPro alert with two buttons: one only closes it, the other opens SupportActivity at a
 * help page and then closes it.
 */
package com.raltatix.solo.android.fragment.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseDialogFragment;
import com.raltatix.solo.android.support.SupportActivity;

public class GoProAlertDialogFragment extends BaseDialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, once the dialog exists, so touches outside the window do not close it
        // and the buttons do.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gopro_alert, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView dimissDialogButton = (TextView) view.findViewById(R.id.gopro_dimiss_alert);
        dimissDialogButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                GoProAlertDialogFragment.this.dismiss();
            }
        });

        final TextView getHelpButton = (TextView) view.findViewById(R.id.gopro_get_help);
        getHelpButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The extra passes a help page path to SupportActivity. dismiss follows
                // startActivity, so the alert is already gone when the user comes back.
                GoProAlertDialogFragment.this.startActivity(new Intent(getContext(), SupportActivity.class).putExtra("extra_support_selected_url_path", "faq/go-pro.html"));
                GoProAlertDialogFragment.this.dismiss();
            }
        });
    }
}
