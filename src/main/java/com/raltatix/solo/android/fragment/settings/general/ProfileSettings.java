/*
 * Shows the signed-in Parse user's picture, name and email, with buttons to register or edit a
 * Solo serial number and to log out. The view is filled in two passes. onViewCreated sets the
 * name, email and a register label synchronously. updateSerialNumber then fetches the serial
 * asynchronously and, when one exists, replaces the sub text and button label. The serial dialog
 * is opened through a LoginWrapperFragment parent, and closing it triggers another fetch so the
 * labels follow any change. Logout is delegated to the host SettingsActivity, which is held only
 * between onAttach and onDetach.
 */
package com.raltatix.solo.android.fragment.settings.general;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.SettingsActivity;
import com.raltatix.solo.android.fragment.login.EnterSerialDialogFragment;
import com.raltatix.solo.android.fragment.login.LoginWrapperFragment;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.ParseUtils;
import com.raltatix.solo.android.util.images.ImageHelper;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * User settings and information.
 */
public class ProfileSettings extends SettingsDetailFragment {

    /**
     * Set only while the fragment is attached to a SettingsActivity. Otherwise it is null and the
     * logout button does nothing.
     */
    private SettingsActivity settingsActivity;

    private TextView profileName;
    private TextView editSoloSerialNumber;
    private TextView subText;

    /**
     * The serial from the most recent fetch, handed to the serial dialog when it opens. It is null
     * until the first fetch returns.
     */
    private String soloSerialNumber = null;

    @Override
    public int getSettingDetailTitle() {
        return R.string.user_profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_settings, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof SettingsActivity)
            settingsActivity = (SettingsActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        settingsActivity = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ImageView profileImage = (ImageView) view.findViewById(R.id.profile_image);
        profileName = (TextView) view.findViewById(R.id.profile_name);
        editSoloSerialNumber = (TextView) view.findViewById(R.id.edit_serial_button);
        subText = (TextView) view.findViewById(R.id.profile_sub_text);

        final AppPreferences appPreferences = AppPreferences.getInstance(getContext());
        Bitmap profilePic = appPreferences.getUserPicture();
        if(profilePic != null){
            profileImage.setImageBitmap(ImageHelper.getRoundImage(profilePic, profilePic.getHeight()));
        }

        final ParseUser parseUser = ParseUser.getCurrentUser();

        final String email = parseUser.getEmail();
        String name = parseUser.getString("name");
        if (TextUtils.isEmpty(name)) {
            // Fall back to the local part of the email address.
            final int atIndex = email.indexOf('@');
            // The check atIndex > 0 requires at least one character before the '@'. An email that
            // starts with '@' or has none is shown whole as the name.
            name = atIndex > 0 ? email.substring(0, atIndex) : email;
        }

        profileName.setText(name);
        subText.setText(email);
        // Starts as the register label. updateSerialNumber switches it to the edit label once a
        // non-empty serial is known.
        editSoloSerialNumber.setText(R.string.register_solo);
        editSoloSerialNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Fragment parentFragment = getParentFragment();
                // The serial dialog opens only when this fragment sits inside a
                // LoginWrapperFragment. Anywhere else the button has no effect.
                if(parentFragment instanceof LoginWrapperFragment){
                    EnterSerialDialogFragment dialogFragment = ((LoginWrapperFragment) parentFragment).openEnterSerialDialogFragment(soloSerialNumber);
                    // Fetching again on dismiss refreshes the labels after the user closes the
                    // dialog, whether or not a serial was saved.
                    dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            updateSerialNumber();
                        }
                    });
                }
            }
        });

        view.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(settingsActivity != null)
                    settingsActivity.logout();
            }
        });

        // Runs after the synchronous fill above, so the email and register label stay visible
        // until the fetch answers.
        updateSerialNumber();
    }

    private void updateSerialNumber(){
        ParseUtils.getSoloSerialNumberForUser(getContext(), new ParseUtils.GetSerialNumberCallback() {
            @Override
            public void onSuccess(String serialNumber) {
                // The callback can arrive after the fragment is detached. Then getActivity returns
                // null, and getString would throw, so the result is dropped.
                final Activity activity = getActivity();
                if(activity != null) {
                    soloSerialNumber = serialNumber;
                    // A null or empty serial returns the view to the unregistered state, restoring
                    // the email in the sub text and the register label.
                    if (!TextUtils.isEmpty(soloSerialNumber)) {
                        subText.setText(getString(R.string.solo_registered, soloSerialNumber));
                        editSoloSerialNumber.setText(R.string.edit_serial);
                    } else {
                        subText.setText(ParseUser.getCurrentUser().getEmail());
                        editSoloSerialNumber.setText(R.string.register_solo);
                    }
                }
            }

            @Override
            public void onFailed(ParseException e) {
                // Offline, the serial last fetched for the signed-in user is shown.
                final ParseUser user = ParseUser.getCurrentUser();
                if (user != null) {
                    // Reuses the success path with the value cached on the local user object. If
                    // that value is null or empty, it falls into the unregistered branch.
                    onSuccess(user.getString(ParseUtils.SERIAL_NUMBER_COLUMN));
                }
            }
        });
    }
}
