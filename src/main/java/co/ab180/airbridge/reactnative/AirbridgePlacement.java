/*
 * Forwards placement click and impression tags from JavaScript to Airbridge.click and
 * Airbridge.impression.
 */
package co.ab180.airbridge.reactnative;

import co.ab180.airbridge.Airbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AirbridgePlacement extends ReactContextBaseJavaModule {

    public AirbridgePlacement (ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AirbridgePlacement";
    }

    @ReactMethod
    public void click(String placementTag, String reactTag, String componentTag) {
        Airbridge.click(placementTag);
    }

    @ReactMethod
    public void impression(String placementTag) {
        // The tag is forwarded as given, with no check for null or empty values.
        Airbridge.impression(placementTag);
    }
}
