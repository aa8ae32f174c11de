/*
 * Drives the AppUpdates plugin under Robolectric against a local HTTPS update server on port 8443,
 * and tests UpdatePolicy's rules directly. Each update test starts that server through offering,
 * then sends the plugin's check, prepare and install calls in that order through
 * WebAppRunner.send. After each test the server is stopped, so the port is free for the next one.
 * The update APK lies in the directory of the trust store that javax.net.ssl.trustStore names.
 */
package nl.ralrevio.household;

import static nl.ralrevio.household.WebAppRunner.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private static final String KEYS = System.getProperty("javax.net.ssl.trustStore");
    /**
     * If the trust-store property is unset, KEYS is null and new File(null) throws when the class
     * loads, so every test here fails.
     */
    private static final File APK = new File(new File(KEYS).getParentFile(), "update.apk");
    private HttpsServer server;

    /** The app, with the update-server stand-in on update-config.json's origin offering apk. */
    private MainActivity offering(File apk) throws Exception {
        // The offer is version 2 ("1.1"), above the installed version 1 that the first test
        // asserts, so check reports it as available.
        server = UpdateServer.start(8443, apk == null ? null : apk.getPath(), "nl.ralrevio.household", 2, "1.1");
        return WebAppRunner.start(false);
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void checksPreparesAndInstallsTheNewerApk() throws Exception {
        MainActivity app = offering(APK);
        JSONObject check = send(app, "AppUpdates.check").getResult();
        assertEquals("1 1.0", check.getLong("versionCode") + " " + check.getString("versionName"));
        JSONObject available = check.getJSONObject("available");
        assertEquals("2 1.1 " + APK.length(), available.getLong("versionCode") + " "
                + available.getString("versionName") + " " + available.getLong("size"));
        assertNull(send(app, "AppUpdates.prepare").getError());
        // Without permission to install packages, install answers "permission" and opens the
        // unknown-sources settings. Once the shadow grants it, the same call opens the package
        // installer on a content URI of the app's provider.
        assertEquals("permission", send(app, "AppUpdates.install").getResult().getString("status"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installer", send(app, "AppUpdates.install").getResult().getString("status"));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertTrue(installer.getDataString().startsWith("content://nl.ralrevio.household.updates/"));
    }

    @Test
    public void aServerWithoutAnApkOffersNone() throws Exception {
        assertTrue(send(offering(null), "AppUpdates.check").getResult().isNull("available"));
    }

    @Test
    public void prepareRemovesAnApkThatDoesNotMatchItsSha256() throws Exception {
        File copy = File.createTempFile("update", ".apk");
        Files.copy(APK.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        MainActivity app = offering(copy);
        send(app, "AppUpdates.check");
        byte[] bytes = Files.readAllBytes(copy.toPath());
        // Flipping one bit after check makes the file differ from the SHA-256 the server computed
        // when it started, while the server still serves the altered bytes. Prepare must then
        // reject and leave no cached Update.apk.
        bytes[bytes.length / 2] ^= 1;
        Files.write(copy.toPath(), bytes);
        assertNotNull(send(app, "AppUpdates.prepare").getError());
        assertFalse(new File(app.getCacheDir(), "app-updates/Update.apk").exists());
    }

    @Test
    public void prepareBeforeACheckRejects() throws Exception {
        // No server is started and no check has run, so prepare has no announced release to fetch.
        assertNotNull(send(WebAppRunner.start(false), "AppUpdates.prepare").getError());
    }

    static void refused(ThrowingRunnable... cases) {
        // Every case must throw some Exception; assertThrows fails the test on the first case that
        // returns normally.
        for (ThrowingRunnable refusal : cases) assertThrows(Exception.class, refusal);
    }

    @Test
    public void updatePolicyRules() throws Exception {
        assertEquals("https://localhost:8443", UpdatePolicy.origin("https://localhost:8443/"));
        // Refused in turn: a non-https scheme, an empty host, user-info, a query, a fragment, and
        // a path other than "/".
        for (String origin : new String[] {"http://a", "https:///", "https://u@a", "https://a?q", "https://a#f", "https://a/b"}) {
            refused(() -> UpdatePolicy.origin(origin));
        }
        String app = "nl.ralrevio.household", hash = "0123456789abcdef".repeat(4);
        UpdatePolicy.metadata(app, 2, "1.1", hash, 1);
        refused(
                () -> UpdatePolicy.metadata("nl.example", 2, "1.1", hash, 1), () -> UpdatePolicy.metadata(app, 0, "1.1", hash, 1),
                () -> UpdatePolicy.metadata(app, 2, " ", hash, 1), () -> UpdatePolicy.metadata(app, 2, "1.1", hash.toUpperCase(), 1),
                () -> UpdatePolicy.metadata(app, 2, "1.1", hash, 0)
        );
        String[] signers = {"a", "b"}, none = {};
        // Accepted: the same package, and archive version 2 equals the announced 2 and exceeds the
        // installed 1; the signers differ only in order.
        UpdatePolicy.archive(app, 1, signers, app, 2, new String[] {"b", "a"}, 2);
        // Refused in turn: another package, a version other than the announced one, a version not
        // above the installed one, a subset of the signers, null installed signers, and two empty
        // signer lists.
        refused(
                () -> UpdatePolicy.archive(app, 1, signers, "nl.example", 2, signers, 2),
                () -> UpdatePolicy.archive(app, 1, signers, app, 3, signers, 2),
                () -> UpdatePolicy.archive(app, 2, signers, app, 2, signers, 2),
                () -> UpdatePolicy.archive(app, 1, signers, app, 2, new String[] {"a"}, 2),
                () -> UpdatePolicy.archive(app, 1, null, app, 2, signers, 2),
                () -> UpdatePolicy.archive(app, 1, none, app, 2, none, 2)
        );
    }
}
