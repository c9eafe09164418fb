// Stand-in for React Native's ReactNativeHost. It creates the React context and every package's
// native modules and view managers, initializes the modules, and lets a run or test act as the JS
// side: call a @ReactMethod by name, render a view by its manager's name with props applied by
// their @ReactProp names, and send a view command by name. What native code emits to JS is kept in
// the context (ReactContext.getJsCalls()).
package com.facebook.react;

import android.app.Application;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactApplicationContext reactContext;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    private final Map<View, ViewManager> managerOfView = new LinkedHashMap<>();
    private int nextTag = 1;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public synchronized ReactApplicationContext getReactContext() {
        // The context is built on the calling thread at first use, with every module initialized
        // at once; React Native builds it in the background through its ReactInstanceManager.
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    // A later module with the same name silently replaces an earlier one, where
                    // React Native throws unless the module allows overriding.
                    modules.put(module.getName(), module);
                }
                for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
                    viewManagers.put(manager.getName(), manager);
                }
            }
            for (NativeModule module : modules.values()) {
                module.initialize();
            }
        }
        return reactContext;
    }

    public Map<String, NativeModule> getNativeModules() {
        getReactContext();
        return modules;
    }

    public Map<String, ViewManager> getViewManagers() {
        getReactContext();
        return viewManagers;
    }

    /** Calls a module's @ReactMethod as JS does: JS values (numbers, maps, lists) are converted. */
    public Object callMethod(String moduleName, String methodName, Object... jsArgs) throws Exception {
        NativeModule module = getNativeModules().get(moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == jsArgs.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[jsArgs.length];
                for (int i = 0; i < args.length; i++) {
                    args[i] = Arguments.fromJs(jsArgs[i], types[i]);
                }
                return method.invoke(module, args);
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    /** Renders a view of the named manager into the current activity's root view, then applies the props. */
    public View createView(String managerName, Map<String, Object> props) {
        ViewManager manager = getViewManagers().get(managerName);
        ReactApplicationContext context = getReactContext();
        View view = manager.createView(nextTag++, new ThemedReactContext(context, context.getCurrentActivity()));
        managerOfView.put(view, manager);
        if (context.getCurrentActivity() instanceof ReactActivity) {
            ((ReactActivity) context.getCurrentActivity()).getRootView().addView(view);
        }
        manager.updateProperties(view, props);
        return view;
    }

    /** Sends a command by the name in the manager's commands map. */
    @SuppressWarnings("unchecked")
    public void dispatchCommand(View view, String command, List<Object> args) {
        ViewManager manager = managerOfView.get(view);
        Map<String, Integer> commands = manager.getCommandsMap();
        manager.receiveCommand(view, commands.get(command), Arguments.makeNativeArray(args));
    }
}
