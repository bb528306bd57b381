package com.parse;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.IOException;

import localserver.LocalServer;

/**
 * Runs before each test's app starts (registered in META-INF/services). The hosts the app names
 * point at the local server, and Parse, whose static state the tests of one Robolectric sandbox
 * share, is reset so that SoloApp.onCreate can set it up again as the app does at each start.
 */
public class AppStartTestPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            LocalServer.get();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Parse.destroy();
    }
}
