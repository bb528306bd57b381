/*
 * A dialog fragment in which the user types a Solo serial number; tapping the add button saves it
 * through ParseUtils and then leaves the screen in one of three ways. Arguments from
 * LoginWrapperFragment prefill the field and set fromSettings, and in that mode the tap only saves
 * and dismisses. Otherwise an empty field finishes login on a LoginActivity host, and a non-empty
 * field asks the parent LoginWrapperFragment to go back. A listener given to setOnDismissListener
 * is called after the framework's own dismiss handling.
 */
package com.raltatix.solo.android.fragment.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.LoginActivity;
import com.raltatix.solo.android.util.ParseUtils;

public class EnterSerialDialogFragment extends DialogFragment {

    private EditText serialEditText;
    /**
     * True only when opened as a dialog through openEnterSerialDialogFragment; false when shown
     * inline in the login flow or when no arguments were set.
     */
    private boolean fromSettings;

    private void registerSolo() {
        // Saves the raw field text, an empty string included; nothing is trimmed or checked here.
        ParseUtils.setSoloSerialNumberForUser(getContext(), serialEditText.getText().toString());
    }

    private void hideKeyboard(Context context, View currentFocus) {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (currentFocus == null) {
            return;
        }

        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enter_serial_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        serialEditText = (EditText) view.findViewById(R.id.solo_serial_number);

        String soloSerialNumber = null;
        // Reset first so that missing arguments mean login-flow mode.
        fromSettings = false;
        Bundle args = getArguments();
        if (args != null) {
            soloSerialNumber = args.getString(LoginWrapperFragment.ARG_SERIAL_NUMBER);
            fromSettings = args.getBoolean(LoginWrapperFragment.ARG_FROM_SETTINGS);
        }
        // A null or empty serial leaves the field with its layout default.
        if (!TextUtils.isEmpty(soloSerialNumber)) {
            serialEditText.setText(soloSerialNumber);
        }

        view.findViewById(R.id.add_serial_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden and the serial saved before any branch, so every exit
                // path stores the typed value.
                hideKeyboard(getContext(), serialEditText);
                registerSolo();
                serialEditText.clearFocus();
                if (fromSettings) {
                    dismiss();
                    return;
                }

                // An empty field skips the back step and completes the login directly, but only on
                // a LoginActivity host.
                if (TextUtils.isEmpty(serialEditText.getText().toString())) {
                    Activity activity = getActivity();
                    if (activity instanceof LoginActivity) {
                        ((LoginActivity) activity).completedLogin();
                    }
                    return;
                }

                // With a serial entered, the wrapper's back handling pops its child back stack,
                // which returns to the screen this fragment replaced, since
                // switchToEnterSerialFragment added the replace to the back stack.
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof LoginWrapperFragment) {
                    LoginWrapperFragment fragment = (LoginWrapperFragment) parentFragment;
                    fragment.onBackPressed();
                }
            }
        });

    }

    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
        this.onDismissListener = onDismissListener;
    }

    /**
     * The framework's handling runs first, then the optional external listener.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        if(onDismissListener != null){
            onDismissListener.onDismiss(dialogInterface);
        }
    }
}
