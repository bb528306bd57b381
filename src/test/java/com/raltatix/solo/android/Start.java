package com.raltatix.solo.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatix.android.client.StandInVehicle;
import com.raltatix.solo.android.service.DroneServiceBinding;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import airmapserver.AirMapServer;
import mapboxserver.MapboxServer;
import parseserver.ParseServerStandIn;
import supportserver.SupportServer;

/**
 * Starts the app under Robolectric the way Android does: the manifest's Application, then the launcher
 * activity (or -Dactivity=class name, with -Dextras=key=value,key=value; -Dprefs=key=value,... sets preferences
 * first; -Dconnect=true connects the stand-in vehicle; -Dvehicle=lat,lng,alt moves it; -Dphone=lat,lng is the phone's
 * location; -Ddrag=up,down drags a finger up or down the screen, in that order), with the stand-ins of the servers
 * it talks to (Parse, AirMap, support, Mapbox tiles) answering, prints what the screen shows (and where it goes on
 * to, if it sends the app on) and saves a PNG (-Dout, default target/start.png). Not a test: its name matches no surefire include.
 *   mvn -q test -Dtest=Start [-Dactivity=...] [-Dextras=...] [-Dprefs=...] [-Dconnect=true] [-Dvehicle=...] [-Dphone=...] [-Ddrag=...] [-Dout=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Before the app starts (SoloApp saves its Parse installation), so that its server calls are answered. */
    @BeforeClass
    public static void servers() throws Exception {
        ParseServerStandIn.install();
        AirMapServer.install(new JSONArray());
        SupportServer.install();
        MapboxServer.install();
    }

    @Test
    public void start() throws Exception {
        Intent intent;
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            name = info.activityInfo.name;
        }
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                if (value.matches("-?\\d+")) intent.putExtra(pair.substring(0, eq), Integer.parseInt(value));
                else if (value.equals("true") || value.equals("false")) intent.putExtra(pair.substring(0, eq), Boolean.parseBoolean(value));
                else intent.putExtra(pair.substring(0, eq), value);
            }
        }
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String pair : System.getProperty("prefs", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                if (value.equals("true") || value.equals("false")) prefs.putBoolean(pair.substring(0, eq), Boolean.parseBoolean(value));
                else if (value.matches("-?\\d+")) prefs.putInt(pair.substring(0, eq), Integer.parseInt(value));
                else prefs.putString(pair.substring(0, eq), value);
            }
        }
        prefs.commit();
        // Android runs the drone service that the screens bind; Robolectric needs it handed over.
        StandInVehicle vehicle = DroneServiceBinding.bind();
        if (Boolean.getBoolean("connect")) vehicle.connect();
        String[] at = System.getProperty("vehicle", "").split(",");
        if (at.length == 3) vehicle.moveTo(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]));
        String[] phone = System.getProperty("phone", "").split(",");
        // the user allowed the app the phone's location
        if (phone.length == 2) Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        if (phone.length == 2) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(phone[0]));
            fix.setLongitude(Double.parseDouble(phone[1]));
            fix.setTime(System.currentTimeMillis());
            Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null && next.getComponent() != null) {
            // the screen sent the app on (a first run goes to the introduction): show where it went
            System.out.println("Start: " + name + " went on to " + next.getComponent().getClassName());
            name = next.getComponent().getClassName();
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        for (String way : System.getProperty("drag", "").split(",")) {
            if (way.equals("up")) drag(root, root.getHeight() - 20, 20);
            else if (way.equals("down")) drag(root, 20, root.getHeight() - 20);
        }
        System.out.println("Start: " + RuntimeEnvironment.getApplication().getClass().getName() + " -> " + name);
        print(root, "  ");
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        String out = System.getProperty("out", "target/start.png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Screen saved to " + out);
    }

    /** A finger's vertical drag across the screen, then a second for what it moved to settle. */
    public static void drag(View root, int fromY, int toY) {
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 16, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 176, MotionEvent.ACTION_UP, 100, toY, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? resName(view) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + id + ": \"" + ((TextView) view).getText() + "\"");
        else if (!id.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + id);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), id.isEmpty() ? indent : indent + "  ");
    }

    private static String resName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
