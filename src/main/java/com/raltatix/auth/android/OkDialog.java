/*
 * Builds a one-button alert dialog from a title and a message that newInstance stores in the
 * fragment's arguments, which onCreateDialog reads back when the framework creates the dialog.
 */
package com.raltatix.auth.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * An information dialog with a title, a message and an OK button that closes it.
 */
public class OkDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public static OkDialog newInstance(Context context, String title, String message) {
        OkDialog dialog = new OkDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        // Held as arguments rather than fields, the strings come back when the framework recreates
        // the fragment after a configuration change.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
