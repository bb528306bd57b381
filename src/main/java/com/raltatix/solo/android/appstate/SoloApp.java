/*
 * Sets up process-wide services when the app process starts and hands them to the rest of the app
 * through getters and static accessors. onCreate works in a fixed order: preferences, crash
 * reporting and push registration, binding the two SSH links to wifi, the state holders and
 * database, an uncaught-exception hook, the image loader, analytics, the GoPro cache and AirMap
 * data, and last, file logging. The SSH links and the cellular flag are static, so they exist from
 * class load and every caller shares them. The instance services stay null until onCreate has run.
 */
package com.raltatix.solo.android.appstate;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.raltatix.solo.android.util.AppAnalytics;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.ExceptionWriter;
import com.raltatix.solo.android.util.IdUtils;
import com.raltatix.solo.android.util.LogToFileTree;
import com.raltatix.solo.android.util.airmap.AirmapDataLoader;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.connection.SshConnection;
import com.raltatix.solo.android.util.database.SoloDb;
import com.raltatix.solo.android.util.gopro.GoproCache;
import com.raltatix.solo.android.util.maps.mapbox.offline.MapDownloader;
import com.parse.Parse;
import com.parse.ParseInstallation;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;

import timber.log.Timber;

public class SoloApp extends MultiDexApplication {

    /**
     * Passed through NetworkUtils.host once, when the class is loaded, and never recomputed.
     */
    public static final String ARTOO_IP = NetworkUtils.host("10.1.1.1");
    public static final String SSH_USERNAME = "root";
    public static final String SSH_PASSWORD = "SSH_PASSWORD_PLACEHOLDER";

    /**
     * The field is built during static initialization, so it takes the host setting as it is when
     * this class is first loaded.
     */
    public static final SshConnection soloSshLink = new SshConnection(SoloApp.getSoloLinkIp(), SSH_USERNAME, SSH_PASSWORD);
    /**
     * Built with the fixed artoo address; its socket factory is only replaced when setupSshLink's
     * wifi callback fires.
     */
    private static final SshConnection artooSshLink = new SshConnection(ARTOO_IP, SSH_USERNAME, SSH_PASSWORD);

    /**
     * Static and atomic so any thread can set or read it without locking; it reads false until
     * setCellularNetworkAvailability is first called.
     */
    private static final AtomicBoolean isCellularNetworkOn = new AtomicBoolean(false);

    /**
     * Assigned first in onCreate because createFileStartLogging, called at the end, reads and
     * writes the current log file name through it.
     */
    private AppPreferences appPrefs;

    private UpdateState updateState;
    private VehicleInfo vehicleInfo;
    private MapDownloader mapDownloader;
    private SoloDb appDB;
    private GoproCache goproCache;

    /**
     * Kept only in memory, so it goes back to true on every process start.
     */
    private boolean showGoProAlert;

    /**
     * Held in memory only and null until setLastStartedActivity is called.
     */
    private Intent lastStartedActivity;

    /**
     * Both names are set together by createFileStartLogging and stay null before it runs.
     */
    private String previousLogFile;
    private String currentLogFile;

    /**
     * Null until the end of onCreate; the logging methods check it, so calling them earlier does
     * nothing.
     */
    private LogToFileTree logToFileTree;

    private AppAnalytics appAnalytics;

    public static SshConnection getArtooSshLink() {
        return artooSshLink;
    }

    public static SshConnection getSoloSshLink() {
        return soloSshLink;
    }

    public static String getSoloLinkIp() {
        return NetworkUtils.host("10.1.1.10");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        appPrefs = AppPreferences.getInstance(context);

        Fabric.with(context, new Crashlytics());

        //Enable parse.com push notifications
        Parse.enableLocalDatastore(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("PARSE_APPLICATION_ID_PLACEHOLDER")
                .clientKey("PARSE_CLIENT_KEY_PLACEHOLDER")
                .server(NetworkUtils.url("https://api.parse.com/1/"))
                .enableLocalDataStore()
                .build());
        ParseInstallation.getCurrentInstallation().saveInBackground();

        // Done early so the links can pick up the wifi socket factory before other components use
        // them, though the binding itself arrives later through a callback.
        this.setupSshLink(context); // for 21+ this binds the ssh links to the wifi network

        this.updateState = new UpdateState(context);
        this.vehicleInfo = new VehicleInfo(context);
        this.mapDownloader = new MapDownloader(context);

        this.appDB = new SoloDb(context);
        this.showGoProAlert = true;

        final ExceptionWriter exceptionWriter = new ExceptionWriter(this.getApplicationContext());
        // The handler that was default before this point is captured so the new one can pass each
        // crash on to it after saving the stack trace, keeping the usual crash handling.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                exceptionWriter.saveStackTraceToSD(ex);
                defaultHandler.uncaughtException(thread, ex);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);

        initImageLoader(context);

        final String sID = IdUtils.getID(context);
        this.appAnalytics = new AppAnalytics(context, sID);

        this.goproCache = new GoproCache(context);

        // Loads the AirMap safety zone classifications once per Realm schema version.
        AirmapDataLoader.getInstance(context).initialize();

        // Planted last, so Timber output from the earlier steps does not go to the log file.
        this.logToFileTree = new LogToFileTree();
        Timber.plant(logToFileTree);
        createFileStartLogging();
    }

    @Override
    public void onTerminate() {
        closeLogFile();
        super.onTerminate();
    }

    /**
     * From API 21 on, requests a wifi network, and each time the callback reports one available,
     * gives both SSH links that network's socket factory so their sockets use wifi even when
     * another network is the default. Below API 21 the links are left as they are. The request is
     * asynchronous, so the links can be used before the callback arrives.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupSshLink(final Context context) {
        //Specifically link to the wifi network for our ssh links.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Timber.d("Setting up wifi network request.");
            final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connMgr.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Timber.d("Setting up ssh wifi network: %s", network);
                    //Get an explicitly bound network socket factory and apply it to our ssh link helper.
                    SocketFactory netSocketFactory = network.getSocketFactory();
                    artooSshLink.setSocketFactory(netSocketFactory);
                    soloSshLink.setSocketFactory(netSocketFactory);
                }
            });
        }
    }

    /**
     * Worker priority becomes NORM_PRIORITY - 2, that is 5 - 2 = 3, so image loading gives way to
     * higher-priority threads. LIFO loads the most recently requested image first. Only one size
     * of each image is kept in the memory cache.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    public UpdateState getUpdateState() {
        return updateState;
    }

    public VehicleInfo getVehicleInfo() {
        return vehicleInfo;
    }

    public MapDownloader getMapDownloader() {
        return mapDownloader;
    }

    public AppAnalytics getAppAnalytics() {
        return appAnalytics;
    }

    public SoloDb getAppDB() {
        return appDB;
    }

    public GoproCache getGoproCache() {
        return goproCache;
    }

    /**
     * True after every start until setShowGoProAlert changes it.
     */
    public boolean showGoProAlert() {
        return showGoProAlert;
    }

    public void setShowGoProAlert(boolean showGoProAlert) {
        this.showGoProAlert = showGoProAlert;
    }

    public Intent getLastStartedActivity() {
        return lastStartedActivity;
    }

    public void setLastStartedActivity(Intent lastStartedActivity) {
        this.lastStartedActivity = lastStartedActivity;
    }

    /**
     * Reads the name stored by the last call, possibly from an earlier run, before storing the new
     * one. For example, if the preferences hold "a.log" and the new file is "b.log", then
     * previousLogFile is "a.log", currentLogFile is "b.log", and the preferences now hold "b.log".
     */
    public void createFileStartLogging() {
        if (logToFileTree != null) {
            previousLogFile = appPrefs.getCurrentLogFile();
            currentLogFile = logToFileTree.createFileStartLogging(this.getApplicationContext());
            appPrefs.setCurrentLogFile(currentLogFile);
        }
    }

    /*
    Stops the file logging thread, if file logging is set up.
     */
    public void closeLogFile() {
        if (logToFileTree != null) {
            logToFileTree.stopLoggingThread();
        }
    }

    /**
     * Null until createFileStartLogging has run, and also null if the preferences held no earlier
     * name.
     */
    public String getPreviousLogFile() {
        return previousLogFile;
    }

    public String getCurrentLogFile() {
        return currentLogFile;
    }

    /**
     * Nothing in this class calls it, so the value stays false until other code reports the
     * cellular state.
     */
    public static void setCellularNetworkAvailability(boolean isAvailable) {
        isCellularNetworkOn.set(isAvailable);
    }

    public static boolean isCellularNetworkAvailable() {
        return isCellularNetworkOn.get();
    }
}
