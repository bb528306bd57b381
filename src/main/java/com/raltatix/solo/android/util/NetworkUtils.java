package com.raltatix.solo.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.util.Pair;

import com.raltatix.solo.android.appstate.SoloApp;
import com.squareup.okhttp.OkHttpClient;

/**
 * Network helpers.
 */
public class NetworkUtils {

    /**
     * The one setting for every host the app names (drone, controller, AirMap, takeoff, Parse):
     * the system property "solo.host" as host[:port]. Unset, each named host is used as given.
     */
    public static final String HOST_SETTING = "solo.host";

    /** The host to reach in place of the named one. */
    public static String host(String namedHost) {
        String setting = System.getProperty(HOST_SETTING);
        if (setting == null || setting.isEmpty())
            return namedHost;
        int colon = setting.indexOf(':');
        return colon < 0 ? setting : setting.substring(0, colon);
    }

    /** The url to call in place of the named one: with the setting, plain http on its host and port. */
    public static String url(String namedUrl) {
        String setting = System.getProperty(HOST_SETTING);
        if (setting == null || setting.isEmpty())
            return namedUrl;
        int start = namedUrl.indexOf("://") + 3;
        int end = namedUrl.indexOf('/', start);
        return "http://" + setting + (end < 0 ? "/" : namedUrl.substring(end));
    }

    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static OkHttpClient getHttpClient() {
        return new OkHttpClient();
    }

    /**
     * @param useCellular when true and a cellular network is up (SoloApp.isCellularNetworkAvailable),
     *                    the client's sockets go over it rather than over the controller's Wi-Fi,
     *                    which has no internet.
     */
    public static OkHttpClient getHttpClient(Context context, boolean useCellular) {
        final OkHttpClient client = getHttpClient();
        if (useCellular && SoloApp.isCellularNetworkAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : connMgr.getAllNetworks()) {
                final NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    client.setSocketFactory(network.getSocketFactory());
                    break;
                }
            }
        }
        return client;
    }

    /**
     * @return the header (name, value) that the takeoff support server asks of the app.
     */
    public static Pair<String, String> getTakeoffServerHeader() {
        return Pair.create("Authorization", "Token TAKEOFF_API_TOKEN_PLACEHOLDER");
    }

    /**
     * @return the SSID of the Wi-Fi network the device is on, without quotes, or null.
     */
    public static String getCurrentWifiLink(Context context) {
        final WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiMgr.getConnectionInfo();
        if (connectionInfo == null || connectionInfo.getSSID() == null || "<unknown ssid>".equals(connectionInfo.getSSID()))
            return null;
        return connectionInfo.getSSID().replace("\"", "");
    }
}
