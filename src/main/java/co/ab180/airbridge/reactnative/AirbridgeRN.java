/*
 * Registers the Airbridge React Native modules with React Native and offers static entry points
 * for the host app. init() starts Airbridge with a configuration built by ConfigReader from the
 * app name, the token and the application. processDeeplinkData() hands an Intent to
 * AirbridgeDeeplink, which stores or emits the resulting link.
 */
package co.ab180.airbridge.reactnative;

import android.app.Application;
import android.content.Intent;

import co.ab180.airbridge.Airbridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class AirbridgeRN implements ReactPackage {
    public static void init(Application application, String appName, String appToken) {
        Airbridge.init(application, ConfigReader.build(appName, appToken, application));
    }

    public static void processDeeplinkData(Intent intent) {
        AirbridgeDeeplink.processDeeplinkData(intent);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new set of five modules is created for each React context, and each module is bound to
        // that context.
        return Arrays.asList(
                new AirbridgeEvent(reactContext),
                new AirbridgeDeeplink(reactContext),
                new AirbridgeState(reactContext),
                new AirbridgePlacement(reactContext),
                new AirbridgeAttribution(reactContext)
        );
    }

    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }
}
