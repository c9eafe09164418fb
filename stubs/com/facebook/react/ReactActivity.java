// Stand-in for React Native's ReactActivity: hosts the JS app's root view and hands itself to the
// React Native host as the current activity.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class ReactActivity extends Activity {
    private FrameLayout rootView;

    protected abstract String getMainComponentName();

    /** Where the host puts the views that the JS app renders. */
    public FrameLayout getRootView() {
        return rootView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an empty FrameLayout is shown; React Native's ReactActivity loads the JS component
        // named by getMainComponentName into a root view instead.
        rootView = new FrameLayout(this);
        setContentView(rootView);
        ((ReactApplication) getApplication()).getReactNativeHost().getReactContext().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        if (host.getReactContext().getCurrentActivity() == this) {
            host.getReactContext().setCurrentActivity(null);
        }
        super.onDestroy();
    }
}
