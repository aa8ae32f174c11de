// Stand-in for Capacitor's Plugin, bound by BridgeActivity to its activity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    BridgeActivity activity;

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    protected void handleOnDestroy() {
    }
}
