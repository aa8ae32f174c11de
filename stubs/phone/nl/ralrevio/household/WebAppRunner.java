// Stand-in for the web app and the phone (see the README): it sends the calls of the file that
// -Dcalls names to MainActivity under Robolectric and prints each outcome. Not a test.
package nl.ralrevio.household;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WebAppRunner {
    /** Starts the app, signed with the build's key, on a phone with or without a browser. */
    static MainActivity start(boolean browser) throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowPackageManager phone = shadowOf(activity.getPackageManager());
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.keyStore")),
                System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
        phone.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = new SigningInfo(
                2, List.of(new Signature(keys.getCertificate("update").getEncoded())), null, null
        );
        if (browser) {
            ComponentName component = new ComponentName("org.example.browser", "org.example.browser.Browser");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataScheme("https");
            phone.addActivityIfNotPresent(component);
            phone.addIntentFilterForActivity(component, filter);
        }
        return activity;
    }

    /** Sends one "Plugin.method {JSON options}" line and runs the main looper until it is answered. */
    static PluginCall send(MainActivity activity, String line) throws Exception {
        String[] parts = line.trim().split("[. ]", 3);
        PluginCall call = activity.call(parts[0], parts[1], new JSONObject(parts.length > 2 ? parts[2] : "{}"));
        do shadowOf(Looper.getMainLooper()).idle(); while (!call.await(10));
        return call;
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start(true);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls("allowed".equals(System.getProperty("installs")));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) continue;
            PluginCall call = send(activity, line);
            String name = line.trim().split(" ")[0];
            System.out.println(call.getError() == null ? name + " resolve " + call.getResult() : name + " reject " + call.getError());
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
                System.out.println("  started " + started.getAction() + " " + started.getData());
            }
        }
    }
}
