/*
 * A full-screen serial-entry step in the login flow: it prefills the field from ARG_SERIAL_NUMBER
 * and sets the activity title. When the keyboard's Done action fires, it hides the keyboard, saves
 * the typed serial through ParseUtils and calls the parent LoginWrapperFragment's onBackPressed
 * twice.
 */
package com.raltatix.solo.android.fragment.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.util.ParseUtils;

public class SoloEnterRegistrationFragment extends Fragment {

    private EditText soloSerialEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_solo_enter_serial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String soloSerialNumber = null;
        Bundle args = getArguments();
        if (args != null) {
            soloSerialNumber = args.getString(LoginWrapperFragment.ARG_SERIAL_NUMBER);
        }

        soloSerialEditText = (EditText) view.findViewById(R.id.solo_serial_number);
        // A null or empty serial leaves the field with its layout default.
        if (!TextUtils.isEmpty(soloSerialNumber)) {
            soloSerialEditText.setText(soloSerialNumber);
        }
        soloSerialEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only Done is consumed; returning false for other actions lets the editor's
                // default handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    // The keyboard is hidden and the serial saved before any navigation, so the
                    // value is stored even when the parent is not a LoginWrapperFragment.
                    registerSolo();
                    soloSerialEditText.clearFocus();

                    // Without a LoginWrapperFragment parent, the serial is saved but the screen
                    // stays.
                    Fragment parentFragment = getParentFragment();
                    if (parentFragment instanceof LoginWrapperFragment) {
                        LoginWrapperFragment fragment = (LoginWrapperFragment) parentFragment;
                        fragment.onBackPressed();
                        fragment.onBackPressed();
                    }

                    handled = true;
                }
                return handled;
            }
        });

        // The title is set again each time the view is created.
        getActivity().setTitle(R.string.add_serial);
    }

    private void registerSolo() {
        // Saves the raw field text, an empty string included, with no checking here.
        ParseUtils.setSoloSerialNumberForUser(getContext(), soloSerialEditText.getText().toString());
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        // A fragment with no activity has no window to hide the keyboard from, so it returns
        // early.
        if (activity == null) {
            return;
        }

        // hide keyboard
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
