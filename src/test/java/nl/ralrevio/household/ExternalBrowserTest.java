/*
 * Tests the ExternalBrowser plugin through WebAppRunner, on a simulated phone with or without an
 * app that handles https links, and tests ExternalBrowserPolicy's rules directly. A call that
 * opens a page must start a browsable ACTION_VIEW intent with the exact URL. A refused call must
 * start nothing and reject with the plugin's message.
 */
package nl.ralrevio.household;

import static nl.ralrevio.household.AppUpdatesTest.refused;
import static nl.ralrevio.household.WebAppRunner.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalBrowserTest {
    private static final String RESET = "https://huishouden.example/herstel?token=abc";
    private static final String WITHINGS = "https://account.withings.com/oauth2_user/authorize2?response_type=code"
            + "&client_id=app&redirect_uri=https%3A%2F%2Fhuishouden.example&scope=user.metrics&state=x";

    private static String opening(String method, String url) {
        // Builds a send line such as ExternalBrowser.openWithings {"url": "…"}; the URL is pasted
        // in unescaped, so it must not contain a double quote or a backslash.
        return "ExternalBrowser." + method + " {\"url\": \"" + url + "\"}";
    }

    @Test
    public void opensThePasswordResetPageInABrowserOnly() throws Exception {
        MainActivity app = WebAppRunner.start(true);
        assertNull(send(app, opening("openPasswordReset", RESET)).getError());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + RESET, view.getAction() + " " + view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An http link is refused with the plugin's own message, and the following assertion shows
        // that no second activity was started.
        assertEquals("De herstelpagina kon niet veilig worden geopend.",
                send(app, opening("openPasswordReset", "http://huishouden.example/herstel")).getError());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void rejectsWhenNoBrowserIsInstalled() throws Exception {
        // start(false) registers no https handler, so the URL passes the policy but no activity
        // can take the intent, and the plugin rejects with a different message.
        assertEquals("Er is geen browser beschikbaar om de herstelpagina te openen.",
                send(WebAppRunner.start(false), opening("openPasswordReset", RESET)).getError());
    }

    @Test
    public void opensTheWithingsAuthorizationPage() throws Exception {
        MainActivity app = WebAppRunner.start(true);
        assertNull(send(app, opening("openWithings", WITHINGS)).getError());
        assertEquals(WITHINGS, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void externalBrowserPolicyRules() throws Exception {
        assertEquals(RESET, ExternalBrowserPolicy.passwordReset(RESET));
        // Refused in turn: null, a non-https scheme, an empty host, and user-info.
        for (String url : new String[] {null, "intent://herstel", "https:///herstel", "https://u@huishouden.example"}) {
            refused(() -> ExternalBrowserPolicy.passwordReset(url));
        }
        assertEquals(WITHINGS, ExternalBrowserPolicy.withingsAuthorization(WITHINGS));
        String page = "https://account.withings.com/oauth2_user/authorize2?";
        String query = "response_type=code&client_id=a&redirect_uri=r&scope=s&state=x";
        // Refused in turn: another host, an explicit port, another path (authorize instead of
        // authorize2), a fragment, response_type=token, and a missing state.
        for (String url : new String[] {
                page.replace("account.", "") + query, page.replace(".com", ".com:444") + query, page.replace("2?", "?") + query,
                WITHINGS + "#f", page + query.replace("code", "token"), page + query.replace("&state=x", "")
        }) {
            refused(() -> ExternalBrowserPolicy.withingsAuthorization(url));
        }
    }
}
