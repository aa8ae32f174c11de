/*
 * Checks a fixed update server for a newer Android build of this app, downloads it into the cache
 * and hands it to the system installer, as three plugin calls meant to run in order: check,
 * prepare, install. The calls share the fields available and prepared and run one at a time on a
 * single worker thread. Each step refuses to go on unless the earlier one succeeded, and the
 * downloaded file's size and SHA-256 are checked before it is kept and again before it is
 * installed.
 */
package nl.ralrevio.household;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdates")
public class AppUpdatesPlugin extends Plugin {
    private interface Work { void run() throws Exception; }

    /**
     * Release metadata parsed from the server's JSON reply; the constructor throws on any shape it
     * does not accept.
     */
    static final class Release {
        final long code, size;
        final String name, hash;

        Release(JSONObject item) throws Exception {
            // Exactly six keys are allowed and schemaVersion must be 1, so an extra or missing
            // field rejects the whole reply.
            if (item.length() != 6 || number(item, "schemaVersion") != 1) throw new Exception("Ongeldige appupdate.");
            code = number(item, "versionCode"); size = number(item, "size");
            name = item.getString("versionName"); hash = item.getString("sha256");
            UpdatePolicy.metadata(item.getString("packageId"), code, name, hash, size);
        }

        /**
         * Download path segment, e.g. code 42 and hash "ab…" give "42-ab….apk".
         */
        String fileName() { return code + "-" + hash + ".apk"; }

        JSObject json() {
            JSObject item = new JSObject();
            item.put("versionCode", code); item.put("versionName", name); item.put("size", size);
            return item;
        }
    }

    /**
     * One thread, so check, prepare and install never run concurrently and always see each other's
     * field writes in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards the single worker for every plugin method together, not per method.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private String updateOrigin;
    private Release available;
    private File prepared;

    /**
     * Only JSON integers are accepted; a value such as 1.0 (a Double) or the string "1" is
     * rejected, and a missing key makes get throw.
     */
    private static long number(JSONObject json, String name) throws Exception {
        Object value = json.get(name);
        if (!(value instanceof Integer || value instanceof Long)) throw new Exception("Ongeldige appupdate.");
        return ((Number) value).longValue();
    }

    /**
     * Read lazily from the bundled asset and cached after the first successful read, so later
     * calls skip the asset.
     */
    private String origin() throws Exception {
        if (updateOrigin == null) try (InputStream stream = getContext().getAssets().open("public/update-config.json")) {
            updateOrigin = UpdatePolicy.origin(
                    new JSONObject(new String(readBounded(stream, 8192), StandardCharsets.UTF_8)).getString("origin")
            );
        }
        return updateOrigin;
    }

    private HttpsURLConnection connection(String path, int readTimeout) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                origin() + "/api/v1/updates/android" + path
        ).openConnection();
        // Redirects are not followed, so a 3xx reply falls into the error branches of check and
        // prepare.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(readTimeout);
        // Asks for an unencoded body so Content-Length and the bytes read can be compared with the
        // expected size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Rejects at once if another update call is still running, instead of queuing it.
     */
    private void execute(PluginCall call, Work work) {
        if (!busy.compareAndSet(false, true)) {
            call.reject("Een appupdate wordt al gecontroleerd.");
            return;
        }
        worker.execute(() -> {
            try { work.run(); }
            catch (Exception e) {
                // Every failure inside the work, including validation errors, reaches the caller
                // as this one generic message.
                call.reject("De appupdate kon niet worden gecontroleerd of geopend. Controleer je internetverbinding en probeer opnieuw.");
            } finally { busy.set(false); }
        });
    }

    @PluginMethod
    public void check(PluginCall call) {
        execute(call, () -> {
            PackageInfo installed = installed();
            JSObject result = new JSObject();
            result.put("versionCode", version(installed)); result.put("versionName", installed.versionName);
            HttpsURLConnection connection = connection("", 6000);
            try {
                int status = connection.getResponseCode();
                // No content means no release is offered.
                if (status == HttpURLConnection.HTTP_NO_CONTENT) { available = null; result.put("available", JSONObject.NULL); }
                else if (status == HttpURLConnection.HTTP_OK) {
                    Release release;
                    try (InputStream stream = connection.getInputStream()) {
                        release = new Release(
                                new JSONObject(new String(readBounded(stream, 8192), StandardCharsets.UTF_8))
                        );
                    }
                    // Only a strictly newer versionCode is offered; an equal or older release
                    // clears available.
                    available = release.code > version(installed) ? release : null;
                    result.put("available", available == null ? JSONObject.NULL : available.json());
                } else throw new Exception("Updatebron niet bereikbaar.");
                // A fresh check always drops any earlier download, so install needs a new prepare
                // afterwards.
                prepared = null;
                call.resolve(result);
            } finally { connection.disconnect(); }
        });
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        execute(call, () -> {
            // Requires a successful check that found a newer release.
            if (available == null) throw new Exception("Controleer eerst op updates.");
            prepared = null;
            File directory = new File(getContext().getCacheDir(), "app-updates");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("Geen opslagruimte.");
            File apk = new File(directory, "Update.apk");
            HttpsURLConnection connection = connection("/" + available.fileName(), 20000);
            boolean complete = false;
            try {
                // An unknown length (-1) or any mismatch with the announced size is rejected
                // before writing anything.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentLengthLong() != available.size) {
                    throw new Exception("Onvolledige appupdate.");
                }
                // Overall wall-clock limit of three minutes, separate from the 20-second limit on
                // each read.
                long deadline = SystemClock.elapsedRealtime() + 180000L;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    long downloaded = 0;
                    for (int read; (read = input.read(buffer)) != -1;) {
                        downloaded += read;
                        // Checked before writing, e.g. size 1000 and chunks of 600 and 600: the
                        // second chunk makes 1200 and nothing past 600 bytes reaches the file.
                        if (downloaded > available.size || SystemClock.elapsedRealtime() > deadline) {
                            throw new Exception("Download afgebroken.");
                        }
                        output.write(buffer, 0, read);
                    }
                    if (downloaded != available.size) throw new Exception("Onvolledige appupdate.");
                    // Forces the bytes to disk before the file is hashed and marked as prepared.
                    output.getFD().sync();
                }
                verify(apk);
                prepared = apk;
                complete = true;
                call.resolve();
            } finally {
                connection.disconnect();
                // Remove a partial or rejected download
                if (!complete && apk.exists() && !apk.delete()) apk.deleteOnExit();
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        execute(call, () -> {
            if (prepared == null || available == null) throw new Exception("Download de update opnieuw.");
            // Verified again because the cached file could have changed since prepare.
            verify(prepared);
            // The authority must match a FileProvider declared with packageName + ".updates";
            // otherwise this throws.
            Uri uri = FileProvider.getUriForFile(
                    getContext(), getContext().getPackageName() + ".updates", prepared
            );
            getActivity().runOnUiThread(() -> {
                try {
                    JSObject result = new JSObject();
                    // Without the unknown-sources permission, opens its settings screen and
                    // reports "permission" so the caller can try install again later.
                    if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                        getActivity().startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getContext().getPackageName())
                        ));
                        result.put("status", "permission");
                    } else {
                        getActivity().startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        result.put("status", "installer");
                    }
                    call.resolve(result);
                } catch (Exception e) {
                    call.reject("Android kon de installatie niet openen. Controleer de installatietoestemming en probeer opnieuw.");
                }
            });
        });
    }

    /**
     * GET_SIGNING_CERTIFICATES exists from API 28 (P); older releases use GET_SIGNATURES.
     */
    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    private PackageInfo installed() throws Exception {
        return getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(), signatureFlags()
        );
    }

    private static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Returns one lowercase hex SHA-256 per signing certificate, or null when the package info
     * carries no signer data.
     */
    private static String[] signers(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (signatures == null) return null;
        String[] result = new String[signatures.length];
        for (int index = 0; index < signatures.length; index++) {
            result[index] = hex(MessageDigest.getInstance("SHA-256").digest(
                    signatures[index].toByteArray()
            ));
        }
        return result;
    }

    /**
     * Checks, in order, file size, content hash against the release, that Android can parse the
     * archive with the expected versionName, and then hands package names, versions and signer
     * digests to UpdatePolicy.archive.
     */
    private void verify(File apk) throws Exception {
        if (!apk.isFile() || apk.length() != available.size) throw new Exception("Onvolledige appupdate.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(available.hash)) throw new Exception("Beschadigde appupdate.");
        PackageInfo archive = getContext().getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(), signatureFlags()
        );
        PackageInfo installed = installed();
        if (archive == null || !available.name.equals(archive.versionName)) throw new Exception("Ongeldige APK.");
        UpdatePolicy.archive(
                installed.packageName, version(installed), signers(installed),
                archive.packageName, version(archive), signers(archive), available.code
        );
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with 255 stops sign extension, so byte -1 becomes "ff"; Locale.ROOT keeps ASCII
        // digits.
        for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    /**
     * Reads the whole stream into memory, failing if it exceeds limit bytes or takes longer than
     * ten seconds.
     */
    private static byte[] readBounded(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        long deadline = SystemClock.elapsedRealtime() + 10000L;
        for (int read; (read = input.read(buffer)) != -1;) {
            // Checked before writing, e.g. 8000 bytes held plus a 1024-byte read gives 9024 > 8192
            // and throws.
            if (result.size() + read > limit || SystemClock.elapsedRealtime() > deadline) {
                throw new Exception("Updateantwoord te groot of te traag.");
            }
            result.write(buffer, 0, read);
        }
        return result.toByteArray();
    }

    @Override
    protected void handleOnDestroy() { worker.shutdownNow(); super.handleOnDestroy(); }
}
