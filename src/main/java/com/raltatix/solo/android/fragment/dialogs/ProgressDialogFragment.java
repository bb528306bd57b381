/*
 * Shows a ProgressDialog whose message comes from the arguments stored by newInstance and whose
 * indeterminate flag comes from a field. onCreateDialog reads both, so setIndeterminate has to be
 * called before the dialog is built.
 */
package com.raltatix.solo.android.fragment.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog with a message.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    /**
     * Read only in onCreateDialog, so a call to setIndeterminate after the dialog exists does not
     * change it.
     */
    private boolean indeterminate;

    public static ProgressDialogFragment newInstance(String message) {
        final Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);

        final ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public boolean isShowing() {
        // getDialog is null until onCreateDialog has run, and that case counts as not showing.
        return getDialog() != null && getDialog().isShowing();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        dialog.setIndeterminate(indeterminate);
        return dialog;
    }
}
