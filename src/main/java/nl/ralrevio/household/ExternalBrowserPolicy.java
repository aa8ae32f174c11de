/*
 * Checks links before a browser gets them. Each public method returns the URL unchanged when it
 * passes and throws to refuse it, and both start from https(), which requires an https scheme, a
 * non-empty host and no user-info part.
 */
package nl.ralrevio.household;

import android.net.Uri;
import android.text.TextUtils;

/** Which links may open in a browser; ExternalBrowserPlugin rejects what these methods throw. */
final class ExternalBrowserPolicy {
    private ExternalBrowserPolicy() {
    }

    static String passwordReset(String url) throws Exception {
        https(url);
        return url;
    }

    /** Withings' OAuth 2 authorization page, with the query that starts the code flow. */
    static String withingsAuthorization(String url) throws Exception {
        Uri uri = https(url);
        // getPort() is -1 only when no port is written, so even an explicit :443 is refused; the
        // host must match exactly, so other subdomains fail too.
        if (!"account.withings.com".equals(uri.getHost()) || uri.getPort() != -1
                || !"/oauth2_user/authorize2".equals(uri.getPath()) || uri.getFragment() != null
                || !"code".equals(uri.getQueryParameter("response_type"))) {
            throw new Exception("Geen Withings-autorisatiepagina.");
        }
        for (String name : new String[] {"client_id", "redirect_uri", "scope", "state"}) {
            if (TextUtils.isEmpty(uri.getQueryParameter(name))) throw new Exception("Onvolledige Withings-link.");
        }
        return url;
    }

    private static Uri https(String url) throws Exception {
        // A null URL becomes Uri.EMPTY, whose scheme is null, so it is refused by the check below
        // rather than failing inside Uri.parse.
        Uri uri = url == null ? Uri.EMPTY : Uri.parse(url);
        if (!"https".equals(uri.getScheme()) || TextUtils.isEmpty(uri.getHost()) || uri.getUserInfo() != null) {
            throw new Exception("Ongeldige link.");
        }
        return uri;
    }
}
