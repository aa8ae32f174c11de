/*
 * Holds the checks an update must pass, in the order they apply: the server address, then the
 * release that server announces, then the downloaded APK against the installed app. Each check
 * throws a plain Exception with a Dutch message to refuse. To accept, it returns normally, or
 * returns the normalized value.
 */
package nl.ralrevio.household;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

/** The rules that an update must pass; AppUpdatesPlugin rejects what they throw. */
final class UpdatePolicy {
    private UpdatePolicy() {
    }

    /** Only https://host[:port], with an optional trailing "/" that is dropped. */
    static String origin(String origin) throws Exception {
        Uri uri = Uri.parse(origin);
        String path = uri.getPath();
        if (!"https".equals(uri.getScheme()) || TextUtils.isEmpty(uri.getHost()) || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null || !(TextUtils.isEmpty(path) || path.equals("/"))) {
            throw new Exception("Ongeldige updatebron.");
        }
        return "https://" + uri.getEncodedAuthority();
    }

    static void metadata(String packageId, long code, String name, String hash, long size) throws Exception {
        // The hash must be exactly 64 lowercase hex digits, the hex form of a SHA-256, so
        // uppercase is refused. A null name or hash throws a NullPointerException, which also
        // refuses.
        if (!"nl.ralrevio.household".equals(packageId) || code <= 0 || name.trim().isEmpty()
                || !hash.matches("[0-9a-f]{64}") || size <= 0) {
            throw new Exception("Ongeldige appupdate.");
        }
    }

    /** The APK must be this app at the announced, higher version, with the installed app's signers. */
    static void archive(
            String installedPackage, long installedVersion, String[] installedSigners,
            String archivePackage, long archiveVersion, String[] archiveSigners, long announcedVersion
    ) throws Exception {
        if (!installedPackage.equals(archivePackage) || archiveVersion != announcedVersion
                || archiveVersion <= installedVersion) {
            throw new Exception("Ongeldige APK.");
        }
        // Signers are compared as sets, so order and repeats don't matter: {a, b} matches {b, a}.
        // An empty installed list is refused, so two empty lists can never match.
        if (installedSigners == null || archiveSigners == null || installedSigners.length == 0
                || !new HashSet<>(Arrays.asList(installedSigners)).equals(new HashSet<>(Arrays.asList(archiveSigners)))) {
            throw new Exception("De APK is niet ondertekend zoals de app.");
        }
    }
}
