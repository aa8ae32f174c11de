/*
 * Opens password-reset and Withings links in an external browser after ExternalBrowserPolicy turns
 * the caller's url into the address to open. Each method rejects with its own message if that
 * policy or opening the link throws, and with another message if no browsable activity can handle
 * it.
 */
package nl.ralrevio.household;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ExternalBrowser")
public class ExternalBrowserPlugin extends Plugin {
    @PluginMethod
    public void openPasswordReset(PluginCall call) {
        try {
            open(
                    ExternalBrowserPolicy.passwordReset(call.getString("url")),
                    call,
                    "Er is geen browser beschikbaar om de herstelpagina te openen."
            );
        } catch (Exception error) {
            call.reject("De herstelpagina kon niet veilig worden geopend.", error);
        }
    }

    @PluginMethod
    public void openWithings(PluginCall call) {
        try {
            open(
                    ExternalBrowserPolicy.withingsAuthorization(call.getString("url")),
                    call,
                    "Er is geen browser beschikbaar om Withings te openen."
            );
        } catch (Exception error) {
            call.reject("De Withings-link kon niet veilig worden geopend.", error);
        }
    }

    /**
     * Reports a missing browser by rejecting with the given message instead of letting
     * startActivity throw.
     */
    private void open(String url, PluginCall call, String unavailable) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE limits the match to activities that accept links from a browser context.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject(unavailable);
            return;
        }
        getActivity().startActivity(intent);
        call.resolve();
    }
}
