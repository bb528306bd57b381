/*
 * Hosts the login screens in one child container and swaps among a sign-up screen, an email screen
 * and a social screen. Which screen startLogin opens depends on a login-flow option read from the
 * arguments. onViewCreated places a SignupFragment without a back-stack entry, while the email and
 * social screens are added to the child back stack, so onBackPressed can step back through them.
 * Child screens report through onSuccess and onFailed, which relay to a LoginListener that
 * onAttach takes from the parent fragment or, failing that, from the activity.
 */
package com.raltatix.auth.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringDef;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Parent fragment that contains and switches between different login fragments.
 */
public class ParentLoginFragment extends Fragment {

    private static final String LOG_TAG = ParentLoginFragment.class.getSimpleName();

    /**
     * Login flow arguments. Indicates which login options to make available to the user.
     */
    public static final String ONLY_EMAIL = "skipSocial";
    public static final String ONLY_SOCIAL = "skipEmail";
    public static final String SHOW_ALL = "showAll";

    public static final String ARG_LOGIN_FLOW = "loginFlow";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
        ONLY_EMAIL, ONLY_SOCIAL, SHOW_ALL
    })
    public @interface LoginFlowOption {}

    /**
     * Set in onAttach, preferring the parent fragment over the activity, and cleared in onDetach.
     */
    protected LoginListener loginListener;

    /**
     * Stays SHOW_ALL when there are no arguments or no flow key.
     */
    private String chosenLoginFlow = SHOW_ALL;

    /**
     * Returns true when it used the back press to pop a child screen; false means the host should
     * handle back itself, as when only the sign-up screen, which has no back-stack entry, is
     * showing.
     */
    public boolean onBackPressed(){
        final FragmentManager fm = getChildFragmentManager();
        if(fm.getBackStackEntryCount() > 0){
            fm.popBackStack();
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        final FragmentManager fm = getChildFragmentManager();
        // Forwarded only to the fragment now in the container, so the result reaches the visible
        // screen.
        Fragment currFragment = fm.findFragmentById(R.id.login_fragment_container);
        if(currFragment != null){
            currFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        final Fragment parentFragment = getParentFragment();
        final Activity activity = getActivity();
        if(parentFragment instanceof LoginListener){
            loginListener = (LoginListener) parentFragment;
        }
        else if(activity instanceof LoginListener){
            loginListener = (LoginListener) activity;
        }

        // Attaching fails at once when neither the parent fragment nor the activity implements
        // LoginListener.
        if (loginListener == null)
            throw new IllegalStateException("Parent activity must implement " + LoginListener.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_parent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if(args != null){
            chosenLoginFlow = args.getString(ARG_LOGIN_FLOW, SHOW_ALL);
        }

        // Runs each time the view is created; the instanceof check in switchToSignup keeps an
        // existing sign-up screen in place.
        switchToSignup();
    }

    @Override
    public void onDetach(){
        super.onDetach();
        loginListener = null;
    }

    protected void switchToSignup() {
        final FragmentManager fm = getChildFragmentManager();
        final Fragment currFragment = fm.findFragmentById(R.id.login_fragment_container);
        if(!(currFragment instanceof SignupFragment)) {
            final Fragment newFragment = new SignupFragment();
            // No addToBackStack, so this screen sits at the bottom of the child stack and back
            // from it falls through to the host.
            fm.beginTransaction()
                    .replace(R.id.login_fragment_container, newFragment)
                    .commit();
        }

    }

    protected void switchToEmail(boolean isSignup) {
        final FragmentManager fm = getChildFragmentManager();
        final Fragment currFragment = fm.findFragmentById(R.id.login_fragment_container);
        // Skips the transaction when an email screen is already showing, so repeated calls do not
        // stack duplicates.
        if (!(currFragment instanceof EmailLoginFragment)) {
            final Fragment newFragment = new EmailLoginFragment();
            Bundle bundle = new Bundle();
            // The key must match the one EmailLoginFragment reads in onCreate.
            bundle.putBoolean("is_signup_key", isSignup);
            newFragment.setArguments(bundle);
            fm.beginTransaction()
                    .replace(R.id.login_fragment_container, newFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    protected void startLogin(boolean isSignup){
        // SHOW_ALL and ONLY_SOCIAL both open the social screen, while "skipSocial" (ONLY_EMAIL)
        // goes straight to the email screen; any other string matches no case and nothing happens.
        switch(chosenLoginFlow){
            case SHOW_ALL:
            case ONLY_SOCIAL:
                switchToSocial(isSignup);
                break;

            case ONLY_EMAIL:
                switchToEmail(isSignup);
                break;
        }
    }

    protected void switchToSocial(boolean isSignup) {
        final FragmentManager fm = getChildFragmentManager();
        final Fragment currFragment = fm.findFragmentById(R.id.login_fragment_container);
        if(!(currFragment instanceof SocialLoginFragment)) {
            final Fragment newFragment = new SocialLoginFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_signup_key", isSignup);
            // Passes the flow on so the social screen gets the same option.
            bundle.putString(ARG_LOGIN_FLOW, chosenLoginFlow);
            newFragment.setArguments(bundle);
            fm.beginTransaction()
                    .replace(R.id.login_fragment_container, newFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    protected void onSuccess(Object result){
        if(loginListener != null){
            loginListener.onSuccess(result);
        }
    }

    protected void onFailed(String msg){
        // A null message is dropped; any other is logged before it is relayed.
        if(msg != null) {
            Log.e(LOG_TAG, "Failed to login user with error " + msg);
            if(loginListener != null){
                loginListener.onError(msg);
            }
        }
    }

    protected boolean isNetworkConnected(){
        // Relies on loginListener, which is set only between onAttach and onDetach.
        return loginListener.isNetworkConnected();
    }
}
