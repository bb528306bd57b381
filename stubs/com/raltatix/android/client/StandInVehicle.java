// A plain stand-in for the vehicle and its hand controller (a device that can't be had here),
// written from the app's calls. It holds the attributes the app reads, answers the app's commands
// by changing them, and sends the attribute events the app listens for as local broadcasts. Runs
// and tests drive it through the static get() and the public methods below.
package com.raltatix.android.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.attribute.AttributeEvent;
import com.raltatix.services.android.lib.drone.attribute.AttributeEventExtra;
import com.raltatix.services.android.lib.drone.attribute.AttributeType;
import com.raltatix.services.android.lib.drone.companion.solo.SoloState;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloButtonSetting;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproState;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproStateV2;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageLocation;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloPanoOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloPanoStatus;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloReturnHomeLocationMessage;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplineDurations;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePlayback;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePlaybackStatus;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePoint;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplineSeek;
import com.raltatix.services.android.lib.drone.property.Altitude;
import com.raltatix.services.android.lib.drone.property.Attitude;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.drone.property.Home;
import com.raltatix.services.android.lib.drone.property.Parameter;
import com.raltatix.services.android.lib.drone.property.Parameters;
import com.raltatix.services.android.lib.drone.property.State;
import com.raltatix.services.android.lib.gcs.follow.FollowState;
import com.raltatix.services.android.lib.model.AbstractCommandListener;
import com.raltatix.services.android.lib.util.MathUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInVehicle {

    public static final String SOLO_STATE = "com.raltatix.services.android.lib.drone.companion.solo.attribute.SOLO_STATE";
    public static final String SOLO_GOPRO_STATE = "com.raltatix.services.android.lib.drone.companion.solo.attribute.SOLO_GOPRO_STATE";
    public static final String SOLO_GOPRO_STATE_V2 = "com.raltatix.services.android.lib.drone.companion.solo.attribute.SOLO_GOPRO_STATE_V2";

    private static final String SOLO_EVENT = "com.raltatix.services.android.lib.drone.companion.solo.event.";
    public static final String SOLO_WIFI_SETTINGS_UPDATED = SOLO_EVENT + "SOLO_WIFI_SETTINGS_UPDATED";
    public static final String SOLO_CONTROLLER_MODE_UPDATED = SOLO_EVENT + "SOLO_CONTROLLER_MODE_UPDATED";
    public static final String SOLO_BUTTON_SETTINGS_UPDATED = SOLO_EVENT + "SOLO_BUTTON_SETTINGS_UPDATED";
    public static final String GOPRO_STATE_UPDATED = SOLO_EVENT + "GOPRO_STATE_UPDATED";
    public static final String GOPRO_STATE_V2_UPDATED = SOLO_EVENT + "GOPRO_STATE_V2_UPDATED";

    /** Fastest and slowest cruise along a cable-cam path, m/s. */
    private static final float SPLINE_MAX_SPEED = 8f;
    private static final float SPLINE_MIN_SPEED = 0.5f;

    /**
     * Each new StandInVehicle replaces this, so get() returns the vehicle of the latest Drone; an
     * older Drone keeps its own vehicle, which get() no longer reaches.
     */
    private static StandInVehicle current;

    private final LocalBroadcastManager lbm;
    /**
     * Answers are posted to the main looper, so the app's listener hears them after onMessage
     * returns rather than inside the app's own send call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The link is up only while both flags are true: the first follows Drone.connect/disconnect,
     * the second follows this class's connect/disconnect.
     */
    private boolean clientConnected;
    private boolean available;

    private boolean armed;
    private boolean flying;
    private LatLong position;
    private double altitude;
    private double yaw;
    private LatLongAlt home;
    private float gimbalPitch;
    private int followState;
    private boolean following;
    private boolean panoRunning;

    private final Map<String, Parameter> parameters = new LinkedHashMap<>();
    /** Versions, serial and MAC addresses by their AttributeEventExtra key. */
    private final Map<String, String> versions = new LinkedHashMap<>();

    private int controllerMode = 1;
    private String controllerUnit = "metric";
    private String txPowerCountry;
    private final SparseArray<SoloButtonSetting> buttonSettings = new SparseArray<>();
    private String wifiSsid = "SoloLink";
    private String wifiPassword = "sololink";

    /**
     * getAttribute builds both GoPro state objects from this one array, so a write through
     * setCameraValues shows in both.
     */
    private final byte[] gopro = new byte[SoloGoproStateV2.SIZE];

    private final List<TLVPacket> receivedMessages = new ArrayList<>();
    private final List<SoloSplinePoint> splinePoints = new ArrayList<>();
    private Drone.MessageListener messageListener;

    StandInVehicle(Context context) {
        this.lbm = LocalBroadcastManager.getInstance(context);
        parameters.put("RTL_ALT", new Parameter("RTL_ALT", 2500, 9));
        buttonSettings.put(4, new SoloButtonSetting(4, 1, -1));
        buttonSettings.put(5, new SoloButtonSetting(5, 5, -1));
        gopro[SoloGoproStateV2.STATUS] = 2;
        versions.put(AttributeEventExtra.AUTOPILOT_VERSION, "1.3.1");
        versions.put(AttributeEventExtra.AUTOPILOT_SERIAL, "4E0036000C51353338363530");
        versions.put(AttributeEventExtra.GIMBAL_VERSION, "1.2.0");
        versions.put(AttributeEventExtra.VEHICLE_VERSION, "2.4.2");
        versions.put(AttributeEventExtra.VEHICLE_MAC_ADDRESS, "02:00:0a:01:01:0a");
        versions.put(AttributeEventExtra.CONTROLLER_VERSION, "2.4.2");
        versions.put(AttributeEventExtra.CONTROLLER_MAC_ADDRESS, "02:00:0a:01:01:01");
        current = this;
    }

    /** The vehicle of the Drone created last. */
    public static StandInVehicle get() {
        return current;
    }

    // ---- Driving the vehicle (runs and tests) ----

    /** The vehicle powers up in range: the link comes up if the app has asked for it. */
    public void connect() {
        setLink(clientConnected, true);
    }

    /** The vehicle goes away: the link drops. */
    public void disconnect() {
        setLink(clientConnected, false);
    }

    public void setArmed(boolean armed) {
        this.armed = armed;
        if (!armed)
            flying = false;
        send(AttributeEvent.STATE_ARMING);
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
        if (flying)
            armed = true;
        send(AttributeEvent.STATE_ARMING);
    }

    /** Moves the vehicle: a GPS fix at the position, altitude in metres above home. */
    public void moveTo(double latitude, double longitude, double altitude) {
        this.position = new LatLong(latitude, longitude);
        this.altitude = altitude;
        send(AttributeEvent.GPS_POSITION);
        send(AttributeEvent.ALTITUDE_UPDATED);
    }

    public void setYaw(double yaw) {
        this.yaw = yaw;
        send(AttributeEvent.ATTITUDE_UPDATED);
    }

    public void setHome(double latitude, double longitude, double altitude) {
        this.home = new LatLongAlt(latitude, longitude, altitude);
        send(AttributeEvent.HOME_UPDATED);
    }

    public void setGimbalPitch(float pitch) {
        this.gimbalPitch = pitch;
    }

    /** The follow-me state the vehicle reports (3: user GPS inaccurate, 4: accurate again). */
    public void setFollowState(int state) {
        this.followState = state;
        send(AttributeEvent.FOLLOW_UPDATE);
    }

    public void setWifiSettings(String ssid, String password) {
        this.wifiSsid = ssid;
        this.wifiPassword = password;
        send(SOLO_WIFI_SETTINGS_UPDATED);
    }

    /** A version, serial or MAC address, by its AttributeEventExtra key ("" for unknown). */
    public void setVersion(String key, String value) {
        versions.put(key, value);
        sendVersions();
    }

    public void setButtonSetting(int button, int shotType, int flightMode) {
        buttonSettings.put(button, new SoloButtonSetting(button, shotType, flightMode));
        send(SOLO_BUTTON_SETTINGS_UPDATED);
    }

    /** A message the vehicle's companion computer sends on its own. */
    public void sendMessage(TLVPacket message) {
        if (isLinked() && messageListener != null)
            messageListener.onMessageReceived(message);
    }

    // ---- What the app has changed ----

    public double getParameterValue(String name) {
        final Parameter parameter = parameters.get(name);
        return parameter == null ? Double.NaN : parameter.getValue();
    }

    public int getControllerMode() {
        return controllerMode;
    }

    public String getControllerUnit() {
        return controllerUnit;
    }

    public String getTxPowerCountry() {
        return txPowerCountry;
    }

    public boolean isFollowing() {
        return following;
    }

    public List<TLVPacket> getReceivedMessages() {
        return receivedMessages;
    }

    // ---- The link, as the client library sees it ----

    public boolean isLinked() {
        return clientConnected && available;
    }

    void onClientConnect(boolean connect) {
        setLink(connect, available);
    }

    /**
     * Events go out only when isLinked() changes. For example, with the vehicle available,
     * Drone.connect() brings the link up and broadcasts the full state in this order, while a
     * second connect() sends nothing.
     */
    private void setLink(boolean client, boolean vehicle) {
        final boolean wasLinked = isLinked();
        clientConnected = client;
        available = vehicle;
        if (wasLinked == isLinked())
            return;

        if (isLinked()) {
            send(AttributeEvent.STATE_CONNECTED);
            send(AttributeEvent.HEARTBEAT_FIRST);
            for (Parameter parameter : parameters.values())
                sendParameter(parameter);
            sendVersions();
            send(SOLO_WIFI_SETTINGS_UPDATED);
            send(SOLO_CONTROLLER_MODE_UPDATED);
            send(SOLO_BUTTON_SETTINGS_UPDATED);
            send(GOPRO_STATE_UPDATED);
            send(GOPRO_STATE_V2_UPDATED);
            if (home != null)
                send(AttributeEvent.HOME_UPDATED);
            if (position != null)
                send(AttributeEvent.GPS_POSITION);
        } else {
            lbm.sendBroadcast(new Intent(AttributeEvent.STATE_DISCONNECTED));
        }
    }

    Object getAttribute(String type) {
        switch (type) {
            case AttributeType.STATE:
                return new State(isLinked(), armed, flying);
            case AttributeType.GPS:
                return new Gps(position);
            case AttributeType.ALTITUDE:
                return new Altitude(altitude);
            case AttributeType.ATTITUDE:
                return new Attitude(yaw);
            case AttributeType.HOME:
                return new Home(home);
            case AttributeType.PARAMETERS:
                // Parameters and the companion-computer attributes give null while unlinked; the
                // basic ones are always built.
                return isLinked() ? new Parameters(new ArrayList<>(parameters.values())) : null;
            case AttributeType.FOLLOW_STATE:
                return new FollowState(followState);
            case SOLO_STATE:
                return isLinked() ? new SoloState(controllerMode, buttonSettings.clone(), wifiSsid, wifiPassword) : null;
            case SOLO_GOPRO_STATE:
                return isLinked() ? new SoloGoproState(gopro[SoloGoproStateV2.STATUS], gopro[SoloGoproStateV2.CAPTURE_MODE]) : null;
            case SOLO_GOPRO_STATE_V2:
                return isLinked() ? new SoloGoproStateV2(gopro) : null;
            default:
                return null;
        }
    }

    void setMessageListener(Drone.MessageListener listener) {
        this.messageListener = listener;
    }

    public float getGimbalPitch() {
        return gimbalPitch;
    }

    /** Applies a command from the client's apis if the link is up; otherwise it times out. */
    public void command(AbstractCommandListener listener, Runnable change) {
        // Without a link the change never runs and the listener, if any, gets onTimeout; with one,
        // the change runs synchronously before onSuccess.
        if (!isLinked()) {
            if (listener != null)
                listener.onTimeout();
            return;
        }
        change.run();
        if (listener != null)
            listener.onSuccess();
    }

    public void writeParameter(Parameter parameter) {
        parameters.put(parameter.getName(), parameter);
        sendParameter(parameter);
    }

    public void setControllerMode(int mode) {
        controllerMode = mode;
        send(SOLO_CONTROLLER_MODE_UPDATED);
    }

    public void setControllerUnit(String unit) {
        controllerUnit = unit;
    }

    public void setTxPowerCountry(String country) {
        txPowerCountry = country;
    }

    /** Sets GoPro values (index constants of SoloGoproStateV2); status 2 to 4 means connected. */
    public void setCameraValues(int[] indexes, byte... values) {
        for (int i = 0; i < indexes.length; i++)
            gopro[indexes[i]] = values[i];
        send(GOPRO_STATE_UPDATED);
        send(GOPRO_STATE_V2_UPDATED);
    }

    public void setFollowing(boolean follow) {
        following = follow;
        send(follow ? AttributeEvent.FOLLOW_START : AttributeEvent.FOLLOW_STOP);
    }

    /** A message from the app: the vehicle acts on it and answers as its companion computer does. */
    public void onMessage(TLVPacket message) {
        receivedMessages.add(message);
        TLVPacket answer;
        if (message instanceof SoloSplinePoint) {
            splinePoints.add((SoloSplinePoint) message);
            answer = message;
        } else if (message instanceof SoloSplinePlayback) {
            double length = 0;
            for (int i = 1; i < splinePoints.size(); i++)
                length += MathUtils.getDistance3D(splinePoints.get(i - 1).getCoordinate(), splinePoints.get(i).getCoordinate());
            splinePoints.clear();
            // For example, two points 40 m apart give 40/8 = 5 s and 40/0.5 = 80 s, while fewer
            // than two points give 1 s for both. The points are cleared here, so the next path
            // starts empty.
            answer = new SoloSplineDurations((float) Math.max(1, length / SPLINE_MAX_SPEED),
                    (float) Math.max(1, length / SPLINE_MIN_SPEED));
        } else if (message instanceof SoloSplineSeek) {
            final SoloSplineSeek seek = (SoloSplineSeek) message;
            answer = new SoloSplinePlaybackStatus(seek.getUPosition(), seek.getCruiseState());
        } else if (message instanceof SoloPanoOptions) {
            // When a photo pano starts running, its first step (of one photo per half field of
            // view across the pan angle) follows the options.
            final SoloPanoOptions options = (SoloPanoOptions) message;
            final boolean photoPanoStarts = options.isRunning() && !panoRunning && options.getPanoPreference() != 2;
            panoRunning = options.isRunning();
            answer = message;
            if (photoPanoStarts) {
                post(message);
                // For example, a pan angle of 180 with a FOV of 90 gives ceil(180/45) = 4 steps;
                // the options echo is posted first, so it arrives before this status.
                answer = new SoloPanoStatus(0, (int) Math.max(1, Math.ceil(options.getPanAngle() / (options.getCameraFOV() / 2))));
            }
        } else if (message instanceof SoloButtonSetting) {
            final SoloButtonSetting setting = (SoloButtonSetting) message;
            setButtonSetting(setting.getButton(), setting.getShotType(), setting.getFlightMode());
            answer = null;
        } else if (message instanceof SoloReturnHomeLocationMessage) {
            home = ((SoloReturnHomeLocationMessage) message).getCoordinate();
            send(AttributeEvent.HOME_UPDATED);
            answer = null;
        } else if (message instanceof SoloMessageLocation) {
            // Waypoints and regions of interest set by the app are taken as they are.
            answer = null;
        } else {
            // Shot changes, shot options, path settings, attach and lock are echoed back once the
            // vehicle has taken them.
            answer = message;
        }

        if (answer != null)
            post(answer);
    }

    /**
     * sendMessage checks the link again when the post runs, so an answer queued just before the
     * link drops is never delivered.
     */
    private void post(final TLVPacket answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendMessage(answer);
            }
        });
    }

    private void sendParameter(Parameter parameter) {
        if (isLinked()) {
            lbm.sendBroadcast(new Intent(AttributeEvent.PARAMETERS_RECEIVED)
                    .putExtra(AttributeEventExtra.PARAMETER_NAME, parameter.getName())
                    .putExtra(AttributeEventExtra.PARAMETER_VALUE, parameter.getValue()));
        }
    }

    private void sendVersions() {
        final Intent intent = new Intent(AttributeEvent.VERSIONS_UPDATED);
        for (Map.Entry<String, String> version : versions.entrySet())
            intent.putExtra(version.getKey(), version.getValue());
        if (isLinked())
            lbm.sendBroadcast(intent);
    }

    private void send(String event) {
        if (isLinked())
            lbm.sendBroadcast(new Intent(event));
    }
}
