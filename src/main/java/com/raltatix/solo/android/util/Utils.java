package com.raltatix.solo.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;

import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.property.Parameter;
import com.raltatix.services.android.lib.drone.property.Parameters;
import com.raltatix.solo.android.fragment.settings.solo.SoloRtlAltitudeFragment;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;

import org.beyene.sius.unit.length.LengthUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

    public static boolean runningOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * With allowStateLoss the dialog is added even after the host's state was saved.
     */
    public static void showDialog(DialogFragment dialog, FragmentManager fm, String tag, boolean allowStateLoss) {
        if (allowStateLoss) {
            fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        } else {
            dialog.show(fm, tag);
        }
    }

    /**
     * Opens the dialer on the number.
     *
     * @return false when nothing on the device can dial.
     */
    public static boolean callIfPossible(Context context, String phoneNumber) {
        final Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (dialIntent.resolveActivity(context.getPackageManager()) == null)
            return false;

        context.startActivity(dialIntent);
        return true;
    }

    public static void copyToClipboard(Context context, String label, String text) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            final byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; )
                out.write(buffer, 0, read);
        }
    }

    /**
     * @return the drone's return-to-launch altitude in metres (its RTL_ALT parameter is in
     * centimetres), or SoloRtlAltitudeFragment.DEFAULT_LIMIT while the drone has not given it.
     */
    public static double getRtlAltitude(Drone drone) {
        if (drone != null) {
            final Parameters parameters = drone.getAttribute("com.raltatix.services.android.lib.attribute.PARAMETERS");
            if (parameters != null) {
                final Parameter rtlAltitude = parameters.getParameter(SoloRtlAltitudeFragment.getRTLAltitudeParameterName());
                if (rtlAltitude != null)
                    return rtlAltitude.getValue() / SoloRtlAltitudeFragment.METERS_TO_CM_RATIO;
            }
        }
        return SoloRtlAltitudeFragment.DEFAULT_LIMIT;
    }

    /**
     * Snaps a value, in the provider's display unit, to the nearest step of a wheel that starts at
     * start and moves by delta: with start 0 and delta 5, 12 becomes 10 and 13 becomes 15.
     */
    public static LengthUnit closestUnitToDelta(LengthUnitProvider lengthUnitProvider, int start, LengthUnit value, int delta) {
        final long steps = Math.round((value.getValue() - start) / delta);
        return lengthUnitProvider.boxTargetValue(start + steps * delta);
    }
}
