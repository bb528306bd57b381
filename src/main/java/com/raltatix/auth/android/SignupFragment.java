/*
 * Welcome screen, nested in ParentLoginFragment, that offers sign-up or log-in and passes each
 * choice to the parent as startLogin(true) or startLogin(false). It also shows a privacy message
 * with tappable links. Each time it starts, it disables both buttons and shows a notice when the
 * parent reports no network.
 */
package com.raltatix.auth.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Implement the welcome screen for users to chose signup or login.
 */
public class SignupFragment extends Fragment {

    private TextView noInternetTextView;
    private View signUpButton;
    private View loginButton;

    public SignupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        signUpButton = view.findViewById(R.id.sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getParentFragment is cast directly, so this fragment must be nested in a
                // ParentLoginFragment. A null parent means it is not attached, and the tap does
                // nothing.
                final ParentLoginFragment parentFrag = (ParentLoginFragment) getParentFragment();
                if(parentFrag !=null){
                    parentFrag.startLogin(true);
                }
            }
        });

        loginButton = view.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ParentLoginFragment parentFrag = (ParentLoginFragment) getParentFragment();
                if(parentFrag !=null){
                    parentFrag.startLogin(false);
                }
            }
        });

        getActivity().setTitle(R.string.account_3dr);

        noInternetTextView = (TextView) view.findViewById(R.id.no_internet);

        TextView privacyTextView = (TextView) view.findViewById(R.id.privacy);
        privacyTextView.setClickable(true);
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The string resource is parsed as HTML, and LinkMovementMethod makes its links respond to
        // taps.
        privacyTextView.setText(Html.fromHtml(getResources().getString(R.string.privacy_message)));

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen after connectivity changes updates the
        // buttons. onStart follows onViewCreated, so the views are already set here.
        if (!((ParentLoginFragment) getParentFragment()).isNetworkConnected()) {
            noInternetTextView.setVisibility(View.VISIBLE);
            noInternetTextView.setText(R.string.internet_connect_message);
            signUpButton.setEnabled(false);
            loginButton.setEnabled(false);
        } else {
            noInternetTextView.setVisibility(View.GONE);
            signUpButton.setEnabled(true);
            loginButton.setEnabled(true);
        }
    }
}
