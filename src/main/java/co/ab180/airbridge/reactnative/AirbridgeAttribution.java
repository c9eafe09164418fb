/*
 * Turns an attribution map of strings into a React Native map and sends it to JavaScript as the
 * "airbridge.attribution" event. Until JavaScript calls listen() on the current module,
 * processAttribution stores the latest map in a static field instead. listen() emits that stored
 * map once, clears it and marks the module attached, so later maps are emitted directly.
 * initialize() registers the module as the static instance and detaches it, and
 * onCatalystInstanceDestroy() drops both static fields.
 */
package co.ab180.airbridge.reactnative;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;

public class AirbridgeAttribution extends ReactContextBaseJavaModule {
    /**
     * Holds only the most recent undelivered map; each call made while unattached overwrites it.
     */
    private static ReadableMap initialAttribution = null;
    private static AirbridgeAttribution instance = null;
    private boolean isAttached = false;

    public AirbridgeAttribution(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    static void processAttribution(Map<String, String> attributionMap) {
        WritableMap attribution = new WritableNativeMap();

        for (Map.Entry<String, String> mapElement : attributionMap.entrySet()) {
            attribution.putString(mapElement.getKey(), mapElement.getValue());
        }

        // The instance is null before initialize() and after destroy, so maps arriving then are
        // stored rather than emitted.
        if (instance == null || !instance.isAttached) {
            AirbridgeAttribution.initialAttribution = attribution;
        } else {
            instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("airbridge.attribution", attribution);
        }
    }


    @Override
    public void initialize() {
        super.initialize();
        instance = this;
        isAttached = false;
    }

    @Override
    public String getName() {
        return "AirbridgeAttribution";
    }

    @ReactMethod
    public void listen() {
        if (initialAttribution != null) {
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("airbridge.attribution", initialAttribution);
            // Cleared so that a repeated listen() does not send the same map again.
            initialAttribution = null;
        }
        isAttached = true;
    }

    // Intentionally empty.
    @ReactMethod
    public void addListener(String eventName) {
    }

    // Intentionally empty.
    @ReactMethod
    public void removeListeners(Integer count) {
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        AirbridgeAttribution.initialAttribution = null;
        AirbridgeAttribution.instance = null;
    }
}
