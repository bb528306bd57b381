/*
 * Stand-in for the fused location API of Play services (absent here), written from the app's
 * calls: locations come from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class LocationServices {

    private static final Api.ClientKey<Api.Client> CLIENT_KEY = new Api.ClientKey<>();

    /** Its client connects at once: the location service needs nothing from Play services here. */
    private static final Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, final Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              final GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener listener) {
                    // Unlike a real Play services client, this proxy never binds to a service:
                    // connect succeeds on the next turn of the client's looper, disconnect only
                    // clears the flag, and any other method returns false, 0 or null.
                    final boolean[] connected = {false};
                    return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(),
                            new Class<?>[]{Api.Client.class}, new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, final Object[] args) {
                                    switch (method.getName()) {
                                        case "connect":
                                            connected[0] = true;
                                            // Reported on the client's own thread, as the real service does.
                                            new Handler(looper).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((BaseGmsClient.ConnectionProgressReportCallbacks) args[0])
                                                            .onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                                                    callbacks.onConnected(null);
                                                }
                                            });
                                            return null;
                                        case "disconnect":
                                            connected[0] = false;
                                            return null;
                                        case "isConnected":
                                            return connected[0];
                                        case "hashCode":
                                            return System.identityHashCode(proxy);
                                        case "equals":
                                            return proxy == args[0];
                                    }
                                    final Class<?> type = method.getReturnType();
                                    if (type == boolean.class)
                                        return false;
                                    if (type == int.class)
                                        return 0;
                                    return null;
                                }
                            });
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return lastKnownLocation(client.getContext());
        }
    };

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    /** The newest fix any enabled provider holds, or null. */
    static Location lastKnownLocation(Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                final Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
