/*
 * Hosts the login flow as a settings detail screen and swaps child fragments in one container:
 * sign-in, profile settings, the post-login success screen and two serial-entry screens. As the
 * LoginListener for sign-in it receives onSuccess and onError. On success it may first download
 * the user's picture, then broadcasts ACTION_LOGGED_IN locally and shows profile settings or
 * LoginSuccessFragment, depending on isFromSettings. Child fragments move between screens through
 * its public switch methods and onBackPressed, and activity results and back presses are passed to
 * whichever child fills the container.
 */
package com.raltatix.solo.android.fragment.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.raltatix.auth.android.LoginListener;
import com.raltatix.auth.android.ParentLoginFragment;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;
import com.raltatix.solo.android.fragment.settings.general.ProfileSettings;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.ParseUtils;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.util.images.BaseGetImage;
import com.parse.ParseUser;

public class LoginWrapperFragment extends SettingsDetailFragment implements LoginListener<ParseUser> {

    private ProgressBar loading;

    /**
     * Argument keys shared with the child fragments that read them.
     */
    public static final String ARG_SERIAL_NUMBER = "serialNumber";
    public static final String ARG_FROM_SETTINGS = "fromSettings";

    /**
     * Sent through the local broadcast manager each time completedLogin runs with a manager
     * available.
     */
    public static final String ACTION_LOGGED_IN = "com.raltatix.solo.android.action.LOGGED_IN";

    /**
     * Set from ARG_FROM_SETTINGS in onViewCreated and read by completedLogin; it stays false when
     * no arguments are set.
     */
    public boolean isFromSettings;
    private View frame;
    private AppPreferences appPrefs;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go on to whichever child fills the container; when the container is empty
        // nothing more happens.
        Fragment currFragment = getChildFragmentManager().findFragmentById(R.id.login_fragment_wrapper_cont);

        if(currFragment != null) {
            currFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_wrapper, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loading = (ProgressBar) view.findViewById(R.id.loading_bar);
        frame = view.findViewById(R.id.login_fragment_wrapper_cont);
        appPrefs = AppPreferences.getInstance(getContext());

        // Show user profile screen if logged in, otherwise show sign in screen
        if (ParseUser.getCurrentUser() != null) {
            switchToProfileSettings();
        } else {
            setToSignIn();
        }

        // The flag is read after the first screen is chosen, and neither switch method above
        // depends on it.
        Bundle args = getArguments();
        if (args != null) {
            isFromSettings = args.getBoolean(ARG_FROM_SETTINGS, false);
        }
    }

    @Override
    public int getSettingDetailTitle() {
        return R.string.register;
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        Fragment currFragment = fm.findFragmentById(R.id.login_fragment_wrapper_cont);
        // When the sign-in fragment is showing, its own answer is final even if it is false.
        // Otherwise the child back stack is popped if it has entries, and only then does the
        // settings-detail default apply. The result tells the caller whether back was consumed.
        boolean result = false;

        if (currFragment instanceof ParentLoginFragment) {
            ParentLoginFragment parentFragment = (ParentLoginFragment) currFragment;
            result = parentFragment.onBackPressed();
        } else if(fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            result = true;
        } else {
            result = super.onBackPressed();
        }
        return result;
    }

    public void switchToEnterSoloSerialNumber(String serial) {
        FragmentManager fm = getChildFragmentManager();
        Fragment currFragment = fm.findFragmentById(R.id.login_fragment_wrapper_cont);
        // Skipped when this screen already fills the container, so repeat calls don't stack
        // copies. The replace goes on the back stack so onBackPressed can return to the previous
        // screen. commitAllowingStateLoss lets the switch run even after state is saved, at the
        // cost of losing it on restore.
        if (!(currFragment instanceof SoloEnterRegistrationFragment)) {
            Fragment soloSerialFragment = new SoloEnterRegistrationFragment();
            Bundle args = new Bundle();
            args.putString(ARG_SERIAL_NUMBER, serial);
            soloSerialFragment.setArguments(args);
            fm.beginTransaction().replace(R.id.login_fragment_wrapper_cont, soloSerialFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    public void switchToEnterSerialFragment(String serial) {
        FragmentManager fm = getChildFragmentManager();
        Fragment currFragment = fm.findFragmentById(R.id.login_fragment_wrapper_cont);
        if (!(currFragment instanceof EnterSerialDialogFragment)) {
            Fragment soloSerialFragment = new EnterSerialDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_SERIAL_NUMBER, serial);
            // With fromSettings false, the add button goes back or completes login instead of
            // dismissing.
            args.putBoolean(ARG_FROM_SETTINGS, false);
            soloSerialFragment.setArguments(args);
            fm.beginTransaction().replace(R.id.login_fragment_wrapper_cont, soloSerialFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Shows the same fragment as a dialog with fromSettings true, so its add button only saves and
     * dismisses. The instance is returned so the caller can attach a dismiss listener.
     */
    public EnterSerialDialogFragment openEnterSerialDialogFragment(String serial){
        EnterSerialDialogFragment dialog = new EnterSerialDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SERIAL_NUMBER, serial);
        args.putBoolean(ARG_FROM_SETTINGS, true);
        dialog.setArguments(args);
        Utils.showDialog(dialog, getChildFragmentManager(), "Enter Serial", true);
        return dialog;
    }

    public void switchToProfileSettings() {
        FragmentManager fm = getChildFragmentManager();
        // not currently in profile page
        Fragment currFragment = fm.findFragmentById(R.id.login_fragment_wrapper_cont);
        if (!(currFragment instanceof ProfileSettings)) {
            Fragment userProfile = new ProfileSettings();
            // Unlike the serial screens, this replace is not added to the back stack.
            fm.beginTransaction().replace(R.id.login_fragment_wrapper_cont, userProfile)
                    .commitAllowingStateLoss();
        }
    }

    public void setToSignIn() {
        FragmentManager fm = getChildFragmentManager();
        Fragment currFragment = fm.findFragmentById(R.id.login_fragment_wrapper_cont);
        // Skipped when the sign-in fragment already fills the container.
        if (!(currFragment instanceof ParentLoginFragment)) {
            Fragment loginFragment = new ParentLoginFragment();
            Bundle args = new Bundle();
            args.putString("loginFlow", "showAll");
            loginFragment.setArguments(args);
            fm.beginTransaction().replace(R.id.login_fragment_wrapper_cont, loginFragment)
                    .commitAllowingStateLoss();
        }
    }

    public void showToast(int message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /*
        Login Events
     */
    @Override
    public void onError(String message) {
        // A null message falls back to the generic registration-failure text.
        if (message == null) {
            showToast(R.string.failed_registration_text);
        } else {
            showToast(message);
        }
    }

    @Override
    public void onSuccess(ParseUser object) {
        // Recorded before any image handling, so it is set even when completion is later skipped.
        appPrefs.setPrefLoginScreen(true);
        final String userImageUrl = ParseUtils.getUserImage();

        // Without an image URL login completes at once; otherwise completion waits for the
        // download, and is skipped if the screen is gone by then.
        if(userImageUrl == null) {
            completedLogin();
            return;
        }
        new GetImage().execute(userImageUrl);
    }

    private class GetImage extends BaseGetImage {
        @Override
        protected void onPostExecute(Bitmap result) {
            // The picture is stored whether or not the fragment is still added; only the
            // navigation depends on isAdded.
            appPrefs.setUserPicture(result);
            // The login screen may have been left while the picture downloaded.
            if (isAdded()) {
                completedLogin();
            }
        }
    }

    @Override
    public boolean isNetworkConnected() {
        return NetworkUtils.isNetworkAvailable(getContext());
    }

    /**
     * Return to appropriate screen after successful login
     */
    private void completedLogin() {
        // A null manager only skips the broadcast; the screen switch below still happens.
        LocalBroadcastManager localBroadcastManager = getBroadcastManager();
        if(localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(new Intent(ACTION_LOGGED_IN));
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment currFragment = fm.findFragmentById(R.id.login_fragment_wrapper_cont);
        // From settings the user returns to profile settings, otherwise to LoginSuccessFragment;
        // either switch is skipped if that screen is already showing.
        if (isFromSettings) {
            if (!(currFragment instanceof ProfileSettings)) {
                switchToProfileSettings();
            }
        } else {
            if (!(currFragment instanceof LoginSuccessFragment)) {
                LoginSuccessFragment loginSuccessFragment = new LoginSuccessFragment();
                fm.beginTransaction().replace(R.id.login_fragment_wrapper_cont, loginSuccessFragment)
                        .commitAllowingStateLoss();
            }
        }
    }
}
