/*
 * Inflates the selfie instructions layout as the dialog's content and wires its OK button to
 * dismiss the fragment.
 */
package com.raltatix.solo.android.fragment.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatix.solo.android.R;

/**
 * Tells how the selfie shot runs, with a button to close it.
 */
public class SelfieInstructionsDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_selfie_instructions, container, false);
        // The layout must contain selfie_instructions_ok, or findViewById returns null and this
        // line throws. Dismissing through the fragment keeps the fragment manager in step with the
        // dialog.
        view.findViewById(R.id.selfie_instructions_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
