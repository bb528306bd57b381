/*
 * Child of ParentLoginFragment that shows Facebook, Google and email sign-in buttons. Facebook and
 * Google go through a ParseLoginHelper created in onAttach, and its success or failure is passed
 * up to the parent fragment. The helper exists only between onAttach and onDetach, so every click
 * handler and onActivityResult checks it for null first. Arguments are read in onCreate, which
 * runs before onViewCreated uses isSignup and loginFlow.
 */
package com.raltatix.auth.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Offers Facebook and Google sign-in, and email unless the flow skips it. Arguments: is_signup_key
 * and loginFlow, as ParentLoginFragment.switchToSocial sets them.
 */
public class SocialLoginFragment extends Fragment implements ParseLoginHelper.LoginCallback {

    private ParseLoginHelper loginHelper;

    private boolean isSignup;
    private String loginFlow;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the parent fragment to be a ParentLoginFragment; any other parent
        // makes attaching throw.
        loginHelper = new ParseLoginHelper(this, (ParentLoginFragment) getParentFragment());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSignup = getArguments().getBoolean(ParseLoginHelper.IS_SIGNUP_KEY);
        // Without a loginFlow argument the flow is SHOW_ALL, which leaves the email button
        // visible.
        loginFlow = getArguments().getString(ParentLoginFragment.ARG_LOGIN_FLOW, ParentLoginFragment.SHOW_ALL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginHelper != null) {
                    loginHelper.loginWithFacebook();
                }
            }
        });

        view.findViewById(R.id.google_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginHelper != null) {
                    loginHelper.loginWithGoogle();
                }
            }
        });

        View emailButton = view.findViewById(R.id.email_login);
        // Only ONLY_SOCIAL hides email; any other value, including one the parent does not define,
        // shows it.
        emailButton.setVisibility(ParentLoginFragment.ONLY_SOCIAL.equals(loginFlow) ? View.GONE : View.VISIBLE);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ParentLoginFragment) getParentFragment()).switchToEmail(isSignup);
            }
        });

        // The screen title follows the mode: sign-up when isSignup is true, login otherwise.
        getActivity().setTitle(isSignup ? R.string.sign_up : R.string.login);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the helper makes the null checks in the click handlers and onActivityResult
        // skip their work once detached.
        loginHelper = null;
    }

    /**
     * Facebook's and Google's results reach the host activity, which hands them down to here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (loginHelper != null) {
            loginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSuccess(Object user) {
        // getParentFragment is null once the fragment is detached, and then the result is dropped.
        ParentLoginFragment parentFrag = (ParentLoginFragment) getParentFragment();
        if (parentFrag != null) {
            parentFrag.onSuccess(user);
        }
    }

    @Override
    public void onFailed(int error, String message) {
        ParentLoginFragment parentFrag = (ParentLoginFragment) getParentFragment();
        if (parentFrag != null) {
            // Only the message reaches the parent; the error code is not passed on.
            parentFrag.onFailed(message);
        }
    }
}
