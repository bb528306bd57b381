/*
 * Shows the signed-in Parse user's name, email and stored picture once login succeeds, then
 * fetches the user's Solo serial number asynchronously to decide where the buttons lead. Until
 * that fetch returns a non-empty serial, soloSerialNumber stays null and the next button opens
 * serial entry through the parent LoginWrapperFragment. Once a serial is known, next completes
 * login on a LoginActivity host, and the edit button reopens entry prefilled with that serial.
 */
package com.raltatix.solo.android.fragment.login;

import android.app.Activity;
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
import com.raltatix.solo.android.activity.LoginActivity;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.ParseUtils;
import com.raltatix.solo.android.util.images.ImageHelper;
import com.parse.ParseException;
import com.parse.ParseUser;

public class LoginSuccessFragment extends Fragment {

    /**
     * Null until the lookup callback delivers a value; after a failed lookup it stays null, so
     * next still routes to serial entry.
     */
    private String soloSerialNumber;
    private TextView profileName;
    private TextView subText;
    private TextView editSerialNumber;
    private ImageView profileImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_success, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profileName = (TextView) view.findViewById(R.id.profile_name);
        subText = (TextView) view.findViewById(R.id.profile_sub_text);
        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        editSerialNumber = (TextView) view.findViewById(R.id.edit_serial_button);


        ParseUser currentUser = ParseUser.getCurrentUser();
        String email = currentUser.getEmail();
        String userName = currentUser.getString("name");
        // Without a "name" field, the text before the first '@' of the email is shown: if '@' sits
        // at index 3, substring(0, 3) gives the first three characters. An email with no '@' is
        // shown whole.
        if (TextUtils.isEmpty(userName)) {
            int atPosition = email.indexOf('@');  // get @ position
            userName = atPosition >= 0 ? email.substring(0, atPosition) : email;
        }

        // The picture is the one LoginWrapperFragment stores after downloading it; it is null when
        // nothing was stored, and the image view then keeps its layout default.
        Bitmap userPicture = AppPreferences.getInstance(getActivity().getApplicationContext()).getUserPicture();
        if(userPicture != null) {
            userPicture = ImageHelper.getRoundImage(userPicture, userPicture.getHeight());
            // set profile image
            profileImage.setImageBitmap(userPicture);
        }

        profileName.setText(userName);
        // The email is only a first value for the subtext; a successful serial lookup replaces it.
        subText.setText(email);

        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's target depends on whether the lookup has finished with a serial at
                // the moment of the tap.
                if(TextUtils.isEmpty(soloSerialNumber)) {
                    switchToEnterSerial(null);
                } else {
                    loginFinished();
                }
            }
        });

        editSerialNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the current serial prefills the entry field; before the lookup finishes
                // this is null and the field stays empty.
                switchToEnterSerial(soloSerialNumber);
            }
        });
        // The callback may run well after the view is built. A non-empty serial swaps the subtext
        // for the registered-serial string and shows the edit button; an empty one hides the
        // button.
        ParseUtils.getSoloSerialNumberForUser(getContext(), new ParseUtils.GetSerialNumberCallback() {
            @Override
            public void onSuccess(String serial) {
                soloSerialNumber = serial;
                if (!TextUtils.isEmpty(soloSerialNumber)) {
                    subText.setText(getString(R.string.solo_registered, soloSerialNumber));
                    editSerialNumber.setText(R.string.edit_serial);
                    editSerialNumber.setVisibility(View.VISIBLE);
                    return;
                }
                editSerialNumber.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(ParseException e) {
            }
        });
    }

    /**
     * Does nothing unless this fragment is nested in a LoginWrapperFragment.
     */
    private void switchToEnterSerial(String serial) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof LoginWrapperFragment) {
            LoginWrapperFragment fragment = (LoginWrapperFragment) parentFragment;
            fragment.switchToEnterSerialFragment(serial);
        }
    }

    /**
     * Only a LoginActivity host can complete the login; any other host ignores the call.
     */
    private void loginFinished() {
        Activity activity = getActivity();
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).completedLogin();
        }
    }
}
