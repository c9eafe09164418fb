// Stand-in for React Native's ReactContext. Its JS side keeps every call that native code makes
// on a JavaScriptModule, as [module, method, args...], for a run or test to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<List<Object>> jsCalls;
    private Activity currentActivity;

    public ReactContext(Context base) {
        this(base, Collections.synchronizedList(new ArrayList<>()));
    }

    protected ReactContext(Context base, List<List<Object>> jsCalls) {
        super(base);
        this.jsCalls = jsCalls;
    }

    public List<List<Object>> getJsCalls() {
        return jsCalls;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Unlike React Native, where calls on a JS module reach the JS runtime, each call here is only
     * appended to jsCalls and returns null.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface}, (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>(Arrays.asList(moduleInterface.getSimpleName(), method.getName()));
                    if (args != null) call.addAll(Arrays.asList(args));
                    jsCalls.add(call);
                    return null;
                }));
    }
}
