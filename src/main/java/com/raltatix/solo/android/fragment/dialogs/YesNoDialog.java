/*
 * Builds an AlertDialog with a title, an optional message, two labelled buttons and an optional
 * extra layout, all read from the arguments stored by newInstance. The listener is passed to the
 * factory and kept in a field. A button click calls onYes or onNo, and onDismiss follows as the
 * dialog closes. Any other close calls only onDismiss.
 */
package com.raltatix.solo.android.fragment.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.raltatix.solo.android.R;

/**
 * A question with a yes and a no button, and, if given, a layout shown under the message. Every
 * close calls onDismiss.
 */
public class YesNoDialog extends DialogFragment {

    public interface Listener {
        void onYes();

        void onNo();

        void onDismiss();
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_YES_LABEL = "yes_label";
    private static final String ARG_NO_LABEL = "no_label";
    private static final String ARG_CONTENT_LAYOUT = "content_layout";

    /**
     * Set only by newInstance; when it is null, all three callbacks do nothing.
     */
    private Listener listener;

    public static YesNoDialog newInstance(String title, String message, String yesLabel, String noLabel,
                                          @LayoutRes int contentLayout, Listener listener) {
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_YES_LABEL, yesLabel);
        args.putString(ARG_NO_LABEL, noLabel);
        args.putInt(ARG_CONTENT_LAYOUT, contentLayout);

        final YesNoDialog dialog = new YesNoDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    public static YesNoDialog newInstance(String title, String message, String yesLabel, String noLabel, Listener listener) {
        // A content layout of 0 means no extra view.
        return newInstance(title, message, yesLabel, noLabel, 0, listener);
    }

    public static YesNoDialog newInstance(Context context, String title, String message, Listener listener) {
        // Fills in the app's yes and no strings from the given context.
        return newInstance(title, message, context.getString(R.string.yes),
                context.getString(R.string.no), listener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setPositiveButton(args.getString(ARG_YES_LABEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onYes();
                    }
                })
                .setNegativeButton(args.getString(ARG_NO_LABEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onNo();
                    }
                });
        final String message = args.getString(ARG_MESSAGE);
        // A null or empty message is left out, so the dialog shows only the title, the buttons and
        // any content view.
        if (!TextUtils.isEmpty(message))
            builder.setMessage(message);
        final int contentLayout = args.getInt(ARG_CONTENT_LAYOUT);
        // Passed as a layout id, which the builder inflates into the dialog's content area.
        if (contentLayout != 0)
            builder.setView(contentLayout);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first, so the fragment's own dismissal handling is done before the listener
        // reacts.
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDismiss();
    }
}
