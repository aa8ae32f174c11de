// Stand-in for Capacitor's PluginCall: the options of one call of the web app, and its outcome.
package com.getcapacitor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PluginCall {
    private final JSONObject options;
    private final CountDownLatch done = new CountDownLatch(1);
    private JSObject result;
    private String error;

    public PluginCall(JSONObject options) {
        this.options = options;
    }

    public String getString(String name) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        answer(data, null);
    }

    public void reject(String message) {
        answer(null, message);
    }

    public void reject(String message, Exception exception) {
        // The exception is dropped here, whereas Capacitor's PluginCall logs it along with the
        // message.
        reject(message);
    }

    /** As in Capacitor, the outcome reaches the web app through the main thread. */
    private void answer(JSObject data, String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            result = data;
            error = message;
            done.countDown();
        });
    }

    /** True once the call is answered, waiting at most the given time. */
    public boolean await(long milliseconds) throws InterruptedException {
        return done.await(milliseconds, TimeUnit.MILLISECONDS);
    }

    public JSObject getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
