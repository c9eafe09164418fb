/*
 * Builds the SDK config for a React Native host. It sets the platform tag, picks a log level from
 * the app's debuggable flag and routes attribution results to the JS bridge.
 */
package co.ab180.airbridge.reactnative;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import co.ab180.airbridge.AirbridgeConfig;

/**
 * Builds the SDK config of the React Native app.
 */
final class ConfigReader {
    private ConfigReader() {
    }

    static AirbridgeConfig build(String appName, String appToken, Application application) {
        AirbridgeConfig config = new AirbridgeConfig(appName, appToken);
        config.setPlatform("react_native");
        // The flag is set on debuggable builds, so those log at DEBUG and other builds at INFO.
        boolean debuggable = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        config.setLogLevel(debuggable ? Log.DEBUG : Log.INFO);
        // Attribution results go to JS through AirbridgeAttribution.
        config.setOnAttributionResultReceiveListener(AirbridgeAttribution::processAttribution);
        return config;
    }
}
