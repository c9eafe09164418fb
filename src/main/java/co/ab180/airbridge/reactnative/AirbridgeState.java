/*
 * Lets JavaScript control tracking and the current Airbridge user, and read the device UUID.
 * setUser replaces the user: ID, email and phone are set unconditionally, and an absent alias or
 * attributes map clears them. updateUser changes only the fields present in the map and merges
 * aliases and attributes into the existing ones. deviceUUID answers a JavaScript promise from the
 * SDK's asynchronous callback.
 */
package co.ab180.airbridge.reactnative;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.AirbridgeCallback;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

public class AirbridgeState extends ReactContextBaseJavaModule {
    public AirbridgeState(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AirbridgeState";
    }

    @ReactMethod
    public void startTracking() {
        // Calls straight through to Airbridge.startTracking; nothing is returned to JavaScript.
        Airbridge.startTracking();
    }

    @ReactMethod
    public void setUser(ReadableMap user) {
        // A null user map leaves opt null, and every field is then read from null.
        HashMap<String, Object> opt = null;
        if (user != null) {
            opt = user.toHashMap();
        }
        String idUser = Get.type(String.class, opt, "ID");
        String email = Get.type(String.class, opt, "email");
        String phone = Get.type(String.class, opt, "phone");
        HashMap<String, String> alias = Get.type(HashMap.class, opt, "alias");
        HashMap<String, Object> attributes = Get.type(HashMap.class, opt, "attributes");
        Airbridge.getCurrentUser().setId(idUser);
        Airbridge.getCurrentUser().setEmail(email);
        Airbridge.getCurrentUser().setPhone(phone);
        // Each alias entry is set in turn; existing aliases are not cleared first.
        if (alias != null) {
            for (Map.Entry<String, String> entry : alias.entrySet()) {
                Airbridge.getCurrentUser().setAlias(entry.getKey(), entry.getValue());
            }
        } else {
            Airbridge.getCurrentUser().clearAlias();
        }
        if (attributes != null) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Attribute values are dispatched by runtime type; nested maps, lists and nulls
                // match no branch and are dropped. JavaScript numbers arrive as Double, so 7
                // becomes 7.0f through floatValue.
                if (value instanceof String) {
                    Airbridge.getCurrentUser().setAttribute(key, (String) value);
                } else if (value instanceof Long) {
                    Airbridge.getCurrentUser().setAttribute(key, (long) value);
                } else if (value instanceof Integer) {
                    Airbridge.getCurrentUser().setAttribute(key, (int) value);
                } else if (value instanceof Float || value instanceof Double) {
                    Airbridge.getCurrentUser().setAttribute(key, ((Number) value).floatValue());
                } else if (value instanceof Boolean) {
                    Airbridge.getCurrentUser().setAttribute(key, (boolean) value);
                }
            }
        } else {
            // With no attributes map, all stored attributes are removed, matching the full-replace
            // behaviour of setUser.
            Airbridge.getCurrentUser().clearAttributes();
        }
    }

    @ReactMethod
    public void updateUser(ReadableMap user) {
        HashMap<String, Object> opt = null;
        if (user != null) {
            opt = user.toHashMap();
        }
        String idUser = Get.type(String.class, opt, "ID");
        String email = Get.type(String.class, opt, "email");
        String phone = Get.type(String.class, opt, "phone");
        HashMap<String, String> alias = Get.type(HashMap.class, opt, "alias");
        HashMap<String, Object> attributes = Get.type(HashMap.class, opt, "attributes");
        // The null checks make a missing key leave the stored value untouched, so a field cannot
        // be cleared through updateUser.
        if (idUser != null) {
            Airbridge.getCurrentUser().setId(idUser);
        }
        if (email != null) {
            Airbridge.getCurrentUser().setEmail(email);
        }
        if (phone != null) {
            Airbridge.getCurrentUser().setPhone(phone);
        }
        // Aliases in the map are added or overwritten by key. Other stored aliases stay, and a
        // missing alias map changes nothing.
        if (alias != null) {
            for (Map.Entry<String, String> entry : alias.entrySet()) {
                Airbridge.getCurrentUser().setAlias(entry.getKey(), entry.getValue());
            }
        }
        if (attributes != null) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Uses the same type dispatch as setUser: unsupported values are skipped, and
                // numbers are stored as float.
                if (value instanceof String) {
                    Airbridge.getCurrentUser().setAttribute(key, (String) value);
                } else if (value instanceof Long) {
                    Airbridge.getCurrentUser().setAttribute(key, (long) value);
                } else if (value instanceof Integer) {
                    Airbridge.getCurrentUser().setAttribute(key, (int) value);
                } else if (value instanceof Float || value instanceof Double) {
                    Airbridge.getCurrentUser().setAttribute(key, ((Number) value).floatValue());
                } else if (value instanceof Boolean) {
                    Airbridge.getCurrentUser().setAttribute(key, (boolean) value);
                }
            }
        }
    }

    @ReactMethod
    public void deviceUUID(final Promise promise) {
        // The promise is final so that the anonymous callback can capture it. It is resolved with
        // the UUID string or rejected with the SDK's throwable.
        Airbridge.getDeviceInfo().getUUID(new AirbridgeCallback.SimpleCallback<String>() {
            @Override
            public void onSuccess(String uuid) {
                promise.resolve(uuid);
            }
            @Override
            public void onFailure(Throwable throwable) {
                promise.reject(throwable);
            }
        });
    }
}
