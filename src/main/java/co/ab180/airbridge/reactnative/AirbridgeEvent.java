/*
 * Bridges JavaScript tracking calls to Airbridge events. Each tracking method creates an Event
 * with a standard category, or with the caller's string in custom(). It fills action, label,
 * value, custom attributes and semantics from the options map through addOptionToEvent, then
 * passes the event to Airbridge.trackEvent. signIn and signUp first rewrite the current user's ID,
 * email, phone, alias and attributes from the user map and only then track. signOut tracks first
 * and clears those user fields afterwards.
 */
package co.ab180.airbridge.reactnative;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.event.Event;
import co.ab180.airbridge.event.StandardEventCategory;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AirbridgeEvent extends ReactContextBaseJavaModule {
    public AirbridgeEvent(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    private void addOptionToEvent(Event event, ReadableMap options) {
        // Without options the event keeps only its category, and no setter is called.
        if (options == null) return;
        // toHashMap turns nested JavaScript objects into HashMaps and numbers into Double, which
        // is why attributes and semantics are read as HashMap and value is read first as Number.
        HashMap<String, Object> opt = options.toHashMap();
        String action = Get.type(String.class, opt, "action");
        String label = Get.type(String.class, opt, "label");
        // The value is looked up as a Number, since JavaScript numbers arrive as Double, and that
        // result is then requested as Float for setValue.
        Float value = Get.type(Float.class, Get.type(Number.class, opt, "value"));
        HashMap<String, String> attributes = Get.type(HashMap.class, opt, "attributes");
        HashMap<String, Object> semanticAttributes = Get.type(HashMap.class, opt, "semantics");
        // All five setters run even when a key is missing, so each field takes whatever the lookup
        // returned for it.
        event.setAction(action);
        event.setLabel(label);
        event.setValue(value);
        event.setCustomAttributes(attributes);
        event.setSemanticAttributes(semanticAttributes);
    }

    private HashMap<String, Object> convertMap(ReadableMap m) {
        // A missing user map reaches the lookups as null rather than failing here.
        return m != null ? m.toHashMap() : null;
    }

    @Override
    public String getName() {
        return "AirbridgeEvent";
    }

    @ReactMethod
    public void addToCart(ReadableMap options) throws IOException {
        Event event = new Event(StandardEventCategory.ADD_TO_CART);
        addOptionToEvent(event, options);
        Airbridge.trackEvent(event);
    }

    @ReactMethod
    public void custom(String category, ReadableMap options) throws IOException {
        Event event = new Event(category);
        addOptionToEvent(event, options);
        Airbridge.trackEvent(event);
    }

    @ReactMethod
    public void purchase(ReadableMap options) throws IOException {
        // Purchases are tracked under the ORDER_COMPLETED category.
        Event event = new Event(StandardEventCategory.ORDER_COMPLETED);
        addOptionToEvent(event, options);
        Airbridge.trackEvent(event);
    }

    @ReactMethod
    public void signIn(ReadableMap user, ReadableMap options) throws IOException {
        HashMap<String, Object> opt = convertMap(user);
        String idUser = Get.type(String.class, opt, "ID");
        String email = Get.type(String.class, opt, "email");
        String phone = Get.type(String.class, opt, "phone");
        HashMap<String, String> alias = Get.type(HashMap.class, opt, "alias");
        HashMap<String, Object> attributes = Get.type(HashMap.class, opt, "attributes");
        // ID, email and phone are set unconditionally, so a field missing from the user map
        // replaces the stored one with the lookup's result.
        Airbridge.getCurrentUser().setId(idUser);
        Airbridge.getCurrentUser().setEmail(email);
        Airbridge.getCurrentUser().setPhone(phone);
        // Given aliases are added one by one without clearing earlier ones; with no alias map, all
        // aliases are cleared.
        if (alias != null) {
            for (Map.Entry<String, String> entry : alias.entrySet()) {
                Airbridge.getCurrentUser().setAlias(entry.getKey(), entry.getValue());
            }
        } else {
            Airbridge.getCurrentUser().clearAlias();
        }
        if (attributes != null) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {

                Object value = entry.getValue();
                // Attribute values are dispatched by runtime type in the order String, Long,
                // Integer, Float or Double, then Boolean. Any other value, such as a nested map, a
                // list or null, is skipped. Because JavaScript numbers arrive as Double, a value
                // of 42 is stored as the float 42.0, and 0.1 as the nearest float.
                if (value instanceof String) {
                    Airbridge.getCurrentUser().setAttribute(entry.getKey(), (String) value);
                } else if (value instanceof Long) {
                    Airbridge.getCurrentUser().setAttribute(entry.getKey(), (long) value);
                } else if (value instanceof Integer) {
                    Airbridge.getCurrentUser().setAttribute(entry.getKey(), (int) value);
                } else if (value instanceof Float || value instanceof Double) {
                    Airbridge.getCurrentUser().setAttribute(entry.getKey(), ((Number) value).floatValue());
                } else if (value instanceof Boolean) {
                    Airbridge.getCurrentUser().setAttribute(entry.getKey(), (boolean) value);
                }
            }
        } else {
            // Without an attributes map, the user's existing attributes are removed.
            Airbridge.getCurrentUser().clearAttributes();
        }
        // The sign-in event is built only after the user fields above have been changed.
        Event event = new Event(StandardEventCategory.SIGN_IN);
        addOptionToEvent(event, options);
        Airbridge.trackEvent(event);
    }

    @ReactMethod
    public void signOut(ReadableMap options) throws IOException {
        // The sign-out event is tracked before the user fields are cleared below.
        Event event = new Event(StandardEventCategory.SIGN_OUT);
        addOptionToEvent(event, options);
        Airbridge.trackEvent(event);
        Airbridge.getCurrentUser().setId(null);
        Airbridge.getCurrentUser().setEmail(null);
        Airbridge.getCurrentUser().setPhone(null);
        Airbridge.getCurrentUser().clearAlias();
        Airbridge.getCurrentUser().clearAttributes();
    }

    @ReactMethod
    public void signUp(ReadableMap user, ReadableMap options) throws IOException {
        HashMap<String, Object> opt = convertMap(user);
        String idUser = Get.type(String.class, opt, "ID");
        String email = Get.type(String.class, opt, "email");
        String phone = Get.type(String.class, opt, "phone");
        HashMap<String, String> alias = Get.type(HashMap.class, opt, "alias");
        HashMap<String, Object> attributes = Get.type(HashMap.class, opt, "attributes");
        Airbridge.getCurrentUser().setId(idUser);
        Airbridge.getCurrentUser().setEmail(email);
        Airbridge.getCurrentUser().setPhone(phone);
        if (alias != null) {
            for (Map.Entry<String, String> entry : alias.entrySet()) {
                Airbridge.getCurrentUser().setAlias(entry.getKey(), entry.getValue());
            }
        } else {
            Airbridge.getCurrentUser().clearAlias();
        }
        if (attributes != null) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {

                Object value = entry.getValue();
                if (value instanceof String) {
                    Airbridge.getCurrentUser().setAttribute(entry.getKey(), (String) value);
                } else if (value instanceof Long) {
                    Airbridge.getCurrentUser().setAttribute(entry.getKey(), (long) value);
                } else if (value instanceof Integer) {
                    Airbridge.getCurrentUser().setAttribute(entry.getKey(), (int) value);
                } else if (value instanceof Float || value instanceof Double) {
                    Airbridge.getCurrentUser().setAttribute(entry.getKey(), ((Number) value).floatValue());
                } else if (value instanceof Boolean) {
                    Airbridge.getCurrentUser().setAttribute(entry.getKey(), (boolean) value);
                }
            }
        } else {
            Airbridge.getCurrentUser().clearAttributes();
        }
        Event event = new Event(StandardEventCategory.SIGN_UP);
        addOptionToEvent(event, options);
        Airbridge.trackEvent(event);
    }

    @ReactMethod
    public void viewHome(ReadableMap options) throws IOException {
        Event event = new Event(StandardEventCategory.HOME_VIEW);
        addOptionToEvent(event, options);
        Airbridge.trackEvent(event);
    }

    @ReactMethod
    public void viewProductDetail(ReadableMap options) throws IOException {
        Event event = new Event(StandardEventCategory.PRODUCT_DETAILS_VIEW);
        addOptionToEvent(event, options);
        Airbridge.trackEvent(event);
    }

    @ReactMethod
    public void viewProductList(ReadableMap options) throws IOException {
        Event event = new Event(StandardEventCategory.PRODUCT_LIST_VIEW);
        addOptionToEvent(event, options);
        Airbridge.trackEvent(event);
    }

    @ReactMethod
    public void viewSearchResult(ReadableMap options) throws IOException {
        Event event = new Event(StandardEventCategory.SEARCH_RESULT_VIEW);
        addOptionToEvent(event, options);
        Airbridge.trackEvent(event);
    }

}
