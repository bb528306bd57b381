/*
 * Asks the user to join the controller's Wi-Fi, with a button that launches the WifiSettingsAccess
 * activity and one that skips. Each button then reports to the host activity through
 * WifiSettingsAccessListener when the activity implements it; parent fragments are not consulted.
 */
package com.raltatix.solo.android.fragment.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.WifiSettingsAccess;

/**
 * Tells the user that the controller's Wi-Fi is needed, and offers to open the Wi-Fi settings or to
 * go on without it. The host activity implements WifiSettingsAccessListener.
 */
public class WifiSettingsAccessDialogFragment extends DialogFragment {

    public interface WifiSettingsAccessListener {
        void onSkip();

        void onAccessSettings();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_connect_to_controller_wifi)
                .setMessage(R.string.message_connect_to_controller_wifi)
                .setPositiveButton(R.string.label_wifi_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings screen is started before the listener is told, and it
                        // starts even when no listener is found.
                        startActivity(new Intent(getContext(), WifiSettingsAccess.class));
                        final WifiSettingsAccessListener listener = getListener();
                        if (listener != null) {
                            listener.onAccessSettings();
                        }
                    }
                })
                .setNegativeButton(R.string.label_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final WifiSettingsAccessListener listener = getListener();
                        if (listener != null) {
                            listener.onSkip();
                        }
                    }
                })
                .create();
    }

    /**
     * Only the activity is checked. When the activity does not implement the interface, or the
     * fragment is detached, this returns null and the buttons just close the dialog.
     */
    private WifiSettingsAccessListener getListener() {
        return getActivity() instanceof WifiSettingsAccessListener ? (WifiSettingsAccessListener) getActivity() : null;
    }
}
