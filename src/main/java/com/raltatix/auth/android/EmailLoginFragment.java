/*
 * Collects a name, email and password for either sign-up or log-in, chosen once from the
 * is_signup_key argument, and checks them locally before handing them to a ParseLoginHelper. The
 * fragment passes itself to that helper as its LoginCallback, so results come back through
 * onSuccess and onFailed. Those methods hide the progress bar and forward the outcome to the
 * hosting ParentLoginFragment. The fragment must be attached as a child of ParentLoginFragment,
 * because onAttach and both callbacks cast the parent fragment to that type. The forgot-password
 * link reuses the email check and reports its outcome only through a toast or the log.
 */
package com.raltatix.auth.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Fragment that provides logging in and registration of users through email.
 */
public class EmailLoginFragment extends Fragment implements ParseLoginHelper.LoginCallback {

    private static final String LOG_TAG = EmailLoginFragment.class.getSimpleName();

    /**
     * Created in onAttach and cleared in onDetach; every use is null-checked, so a tap that
     * arrives after detaching sends nothing.
     */
    private ParseLoginHelper loginHelper;

    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passEditText;
    private TextView signIn;
    private ProgressBar loadingBar;
    private TextView forgotPass;

    /**
     * Read once in onCreate; it decides which checks run, which helper method is called, and which
     * controls onResume shows.
     */
    private boolean isSignup;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws a ClassCastException if this fragment is not hosted inside a
        // ParentLoginFragment.
        loginHelper = new ParseLoginHelper(this, (ParentLoginFragment) getParentFragment());
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Requires arguments to be set, as ParentLoginFragment.switchToEmail does; a missing key
        // reads as false, which gives log-in mode.
        isSignup = getArguments().getBoolean("is_signup_key");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_email_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        signIn = (TextView) view.findViewById(R.id.sign_in);
        loadingBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        nameEditText = (EditText) view.findViewById(R.id.name);
        emailEditText = (EditText) view.findViewById(R.id.email);
        passEditText = (EditText) view.findViewById(R.id.password);
        passEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; returning false for any other action leaves it
                // to the default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // hideKeyboard takes its window token from the activity's currently focused
                    // view, which at this point is still the password field.
                    hideKeyboard();
                    passEditText.clearFocus();
                    return true;
                }
                return false;
            }
        });
        emailEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears a shown validation error as soon as the field is touched; returning false
                // lets the touch go on to move focus and the cursor.
                emailEditText.setError(null);
                return false;
            }
        });
        passEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                passEditText.setError(null);
                return false;
            }
        });
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUser();
            }
        });

        forgotPass = (TextView) view.findViewById(R.id.forgot_password);
        forgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid address marks and focuses the email field, and no reset request is
                // sent.
                if (validateEmail()) {
                    String email = emailEditText.getText().toString();
                    if(loginHelper != null) {
                        loginHelper.forgotPassword(email, new ParseLoginHelper.ForgotPasswordCallback() {
                            @Override
                            public void onSuccess() {
                                Log.i(LOG_TAG, "Successfully sent reset password email");
                                Toast.makeText(getContext(), R.string.forgot_password_email, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFailed(String msg) {
                                Log.e(LOG_TAG, "Failed to send reset email " + msg);
                            }
                        });
                    }
                }
            }
        });

        // Only the title is set here; the button label and the visibility of the fields are
        // applied in onResume.
        getActivity().setTitle(isSignup ? R.string.sign_up : R.string.login);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        loginHelper = null;
    }

    /**
     * Runs on each button tap. The checks are chained with && so they stop at the first failure,
     * leaving only that field marked and focused; in sign-up the order is name, then email, then
     * password.
     */
    private void registerUser(){
        if (isSignup) {
            if (validateName() && validateEmail() && validatePassword()) {
                final String name = nameEditText.getText().toString();
                final String email = emailEditText.getText().toString();
                final String pass = passEditText.getText().toString();

                if(loginHelper != null) {
                    // Show the loading progress bar.
                    loadingBar.setVisibility(View.VISIBLE);

                    // The email value is passed in two argument positions.
                    loginHelper.checkUserBeforeSignUp("password", email, email, pass, name);
                }
            }
        } else{
            if(validateEmail() && validatePassword()){
                final String email = emailEditText.getText().toString();
                final String pass = passEditText.getText().toString();

                if(loginHelper != null) {
                    // Show the loading progress bar.
                    loadingBar.setVisibility(View.VISIBLE);

                    loginHelper.checkUserBeforeLogIn(email, pass);
                }
            }
        }
    }

    private boolean validateName(){
        CharSequence name = nameEditText.getText();
        if(TextUtils.isEmpty(name))  {
            nameEditText.setError(getString(R.string.invalid_name));
            nameEditText.requestFocus();
            return false;
        }

        return true;
    }

    private boolean validateEmail(){
        CharSequence text = emailEditText.getText();
        if(TextUtils.isEmpty(text) || !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            emailEditText.setError(getString(R.string.invalid_email));
            emailEditText.requestFocus();
            return false;
        }

        return true;
    }

    private boolean validatePassword(){
        CharSequence text = passEditText.getText();
        // Length is counted in characters, so "abc1234" (7) is rejected and "abc12345" (8)
        // accepted; the content itself is not checked.
        if(TextUtils.isEmpty(text) || text.length() < 8) {
            passEditText.setError(getString(R.string.pass_error));
            passEditText.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public void onSuccess(Object result) {
        loadingBar.setVisibility(View.INVISIBLE);
        ParentLoginFragment parentFrag = (ParentLoginFragment) getParentFragment();
        // Forwarding is skipped when there is no parent fragment.
        if(parentFrag != null) {
            parentFrag.onSuccess(result);
        }
    }

    @Override
    public void onFailed(int errorCode, String msg) {
        // Only non-null messages are logged, hide the bar and reach the parent; the error code is
        // not used.
        if(msg != null) {
            Log.e(LOG_TAG, "Failed to login user with error \"" + msg + "\"");
            loadingBar.setVisibility(View.INVISIBLE);
            ParentLoginFragment parentFrag = (ParentLoginFragment) getParentFragment();
            if(parentFrag != null) {
                parentFrag.onFailed(msg);
            }
        }
    }

    private void hideKeyboard(){
        Activity activity = getActivity();
        if(activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume: the name field is shown only for sign-up, and the
        // password-reset link only for log-in.
        if (isSignup) {
            nameEditText.setVisibility(View.VISIBLE);
            forgotPass.setVisibility(View.GONE);
            signIn.setText(R.string.sign_up);
        } else {
            nameEditText.setVisibility(View.GONE);
            forgotPass.setVisibility(View.VISIBLE);
            signIn.setText(R.string.login);
        }
    }
}
