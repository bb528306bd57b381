package com.raltatix.solo.android.util;

import android.content.Context;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.raltatix.auth.android.ParseLoginHelper;

import timber.log.Timber;

/**
 * Reads and writes the signed-in user's data on Parse: the registered vehicle serial and the
 * profile picture url.
 */
public class ParseUtils {

    public static final String SERIAL_NUMBER_COLUMN = "soloSerialNumber";

    public interface GetSerialNumberCallback {
        void onSuccess(String serialNumber);

        void onFailed(ParseException e);
    }

    /**
     * Saves the serial, an empty one included, on the signed-in user.
     */
    public static void setSoloSerialNumberForUser(Context context, String serialNumber) {
        ParseUser user = ParseUser.getCurrentUser();
        user.put(SERIAL_NUMBER_COLUMN, serialNumber);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Timber.e(e, "Failed to save the serial number");
                }
            }
        });
    }

    /**
     * Fetches the signed-in user from the server and hands its serial to the callback.
     */
    public static void getSoloSerialNumberForUser(Context context, final GetSerialNumberCallback callback) {
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject fetched, ParseException e) {
                if (e == null) {
                    callback.onSuccess(fetched.getString(SERIAL_NUMBER_COLUMN));
                } else {
                    callback.onFailed(e);
                }
            }
        });
    }

    /**
     * @return the signed-in user's picture url, or null when none is stored.
     */
    public static String getUserImage() {
        return ParseUser.getCurrentUser().getString(ParseLoginHelper.PROFILE_PIC_COLUMN);
    }
}
