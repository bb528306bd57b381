/*
 * Builds a single-line text prompt from Bundle arguments and reports the answer, with its tag, to
 * whichever host implements Listener. newInstance packs the tag, title, hint, initial text, input
 * type and the empty-allowed flag into the arguments. onCreateDialog reads them back to set up an
 * EditText inside an AlertDialog. OK and Cancel each look up the listener at click time through
 * getListener, which prefers the parent fragment over the activity, so one host can run several
 * prompts and tell them apart by tag.
 */
package com.raltatix.solo.android.fragment.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

/**
 * Asks the user for one line of text. The answer goes to the Listener of the parent fragment,
 * or else of the activity, together with the dialog's tag.
 */
public class SupportEditInputDialog extends DialogFragment {

    /**
     * Argument keys; the values live in the arguments Bundle, so they are restored along with the
     * fragment.
     */
    private static final String EXTRA_DIALOG_TAG = "extra_dialog_tag";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_HINT = "extra_hint";
    private static final String EXTRA_TEXT = "extra_text";
    private static final String EXTRA_INPUT_TYPE = "extra_input_type";
    private static final String EXTRA_ALLOW_EMPTY = "extra_allow_empty";

    public interface Listener {
        void onOk(String dialogTag, CharSequence input);

        void onCancel(String dialogTag);
    }

    /**
     * Same as the full factory, with no initial text.
     */
    public static SupportEditInputDialog newInstance(String dialogTag, String title, String hint, int inputType, boolean allowEmpty) {
        return newInstance(dialogTag, title, hint, null, inputType, allowEmpty);
    }

    /**
     * @param text      initial text, or null
     * @param inputType the field's input type, or -1 for the default
     * @param allowEmpty whether an empty answer is passed on to the listener
     */
    public static SupportEditInputDialog newInstance(String dialogTag, String title, String hint, String text,
                                                     int inputType, boolean allowEmpty) {
        final Bundle args = new Bundle();
        args.putString(EXTRA_DIALOG_TAG, dialogTag);
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_HINT, hint);
        args.putString(EXTRA_TEXT, text);
        args.putInt(EXTRA_INPUT_TYPE, inputType);
        args.putBoolean(EXTRA_ALLOW_EMPTY, allowEmpty);

        final SupportEditInputDialog dialog = new SupportEditInputDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String dialogTag = args.getString(EXTRA_DIALOG_TAG);

        final EditText input = new EditText(getContext());
        input.setSingleLine(true);
        input.setHint(args.getString(EXTRA_HINT));
        input.setText(args.getString(EXTRA_TEXT));
        // newInstance always stores a value, so -1 is the only way to keep the EditText's own
        // default input type.
        final int inputType = args.getInt(EXTRA_INPUT_TYPE);
        if (inputType != -1) {
            input.setInputType(inputType);
        }

        return new AlertDialog.Builder(getContext())
                .setTitle(args.getString(EXTRA_TITLE))
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Listener listener = getListener();
                        // OK passes the text on only when a listener exists and either empty
                        // answers are allowed or the field holds at least one character. An empty
                        // field with allowEmpty false closes the dialog with neither onOk nor
                        // onCancel.
                        if (listener != null && (args.getBoolean(EXTRA_ALLOW_EMPTY) || !TextUtils.isEmpty(input.getText()))) {
                            listener.onOk(dialogTag, input.getText());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Listener listener = getListener();
                        if (listener != null) {
                            listener.onCancel(dialogTag);
                        }
                    }
                })
                .create();
    }

    /**
     * Checked at each click rather than cached, so the current host is used. Returns null when
     * neither the parent fragment nor the activity implements Listener.
     */
    private Listener getListener() {
        final Fragment parent = getParentFragment();
        if (parent instanceof Listener) {
            return (Listener) parent;
        }
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }
}
