/*
 * Resolves a launch Intent into a deeplink Uri through Airbridge.getDeeplink and sends the link
 * string to JavaScript as the "airbridge.deeplink" event. The result arrives in a callback. While
 * no module is attached, the string is stored in a static field, and listen() emits it once,
 * clears it and attaches the module under the same class lock. initialize() sets the static
 * instance and resets attachment, and onCatalystInstanceDestroy() clears both static fields so a
 * new bridge starts empty.
 */
package co.ab180.airbridge.reactnative;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.AirbridgeCallback;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Arrays;

public class AirbridgeDeeplink extends ReactContextBaseJavaModule {
    private static String initialDeeplink = null;
    private static AirbridgeDeeplink instance = null;
    private boolean isAttached = false;

    public AirbridgeDeeplink(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    static void processDeeplinkData(Intent intent) {
        Airbridge.getDeeplink(intent, new AirbridgeCallback.SimpleCallback<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                // While unattached, only the most recent link is kept, so an earlier unsent link
                // is replaced. The lock keeps listen() from attaching between the check and the
                // store.
                synchronized (AirbridgeDeeplink.class) {
                    if (instance == null || !instance.isAttached) {
                        AirbridgeDeeplink.initialDeeplink = uri.toString();
                    } else {
                        AirbridgeDeeplink.instance.getReactApplicationContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("airbridge.deeplink", uri.toString());
                    }
                }
            }
            @Override
            public void onFailure(Throwable throwable) {
                // Only the stack frames are logged, at debug level under the tag "AirbridgeRN".
                // The throwable's message is not included, and nothing reaches JavaScript.
                Log.d("AirbridgeRN", Arrays.toString(throwable.getStackTrace()));
            }
        });
    }

    @Override
    public void initialize() {
        super.initialize();
        instance = this;
        // A fresh module starts detached, so links arriving before JavaScript calls listen() are
        // held rather than emitted.
        isAttached = false;
    }

    @Override
    public String getName() {
        return "AirbridgeDeeplink";
    }

    @ReactMethod
    public void listen() {
        synchronized (AirbridgeDeeplink.class) {
            if (initialDeeplink != null) {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("airbridge.deeplink", initialDeeplink);
                // Cleared inside the lock, so a second listen() does not emit the held link again.
                initialDeeplink = null;
            }
            isAttached = true;
        }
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
        AirbridgeDeeplink.initialDeeplink = null;
        AirbridgeDeeplink.instance = null;
    }
}
