/*
 * Alert dialog fragment whose title, message, OK label and cancel option travel in its arguments,
 * built by the newInstance factories, while the listener sits in a plain field. onCreateDialog
 * builds an AlertDialog from those arguments. The buttons, a back or outside cancel and every
 * dismissal forward to the listener when one is set. The shorter factories use the platform's OK
 * label with no cancel button, and the shortest sets no listener.
 */
package com.raltatix.solo.android.fragment.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A message with an OK button and, if asked for, a cancel button. Cancelling (the button or
 * back) calls onCancel; every close calls onDismiss.
 */
public class OkDialog extends DialogFragment {

    public interface Listener {
        void onOk();

        void onCancel();

        void onDismiss();
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_SHOW_CANCEL = "show_cancel";
    private static final String ARG_OK_LABEL = "ok_label";

    /**
     * Not in the arguments, so a dialog the system recreates (for example after rotation) has a
     * null listener and every callback is skipped.
     */
    private Listener listener;

    public static OkDialog newInstance(String title, String message, boolean showCancel, String okLabel, Listener listener) {
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        args.putString(ARG_OK_LABEL, okLabel);

        final OkDialog dialog = new OkDialog();
        dialog.setArguments(args);
        // Only newInstance assigns it, right after the arguments are set.
        dialog.listener = listener;
        return dialog;
    }

    public static OkDialog newInstance(Context context, String title, String message, Listener listener) {
        // Uses the platform's localized OK string and no cancel button.
        return newInstance(title, message, false, context.getString(android.R.string.ok), listener);
    }

    public static OkDialog newInstance(Context context, String title, String message) {
        return newInstance(context, title, message, null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_OK_LABEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onOk();
                    }
                });
        // The negative button exists only when asked for and calls onCancel itself, since a button
        // click dismisses the dialog without cancelling it.
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onCancel();
                }
            });
        }
        return builder.create();
    }

    /**
     * Reached by back or a touch outside, not by the buttons, so each close path calls onCancel at
     * most once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null)
            listener.onCancel();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every close, after any onOk or onCancel, so the listener hears onDismiss last.
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDismiss();
    }
}
