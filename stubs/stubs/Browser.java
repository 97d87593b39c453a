// Stand-in for the system browser that Drive's signin opens with an ACTION_VIEW intent: it takes
// that intent from Robolectric, answers the consent page for the user, and can follow the redirect
// back to the app's loopback port.
package stubs;

import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class Browser {
    /** Waits for the consent page to open, answers it as email (null refuses), returns the link it redirects to. */
    public static String consent(String email) throws Exception {
        for (int n = 0; n < 1000; n++, Thread.sleep(20)) {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i == null || !Intent.ACTION_VIEW.equals(i.getAction())) continue;
            HttpURLConnection c = (HttpURLConnection) new URL(i.getDataString() + "&consent="
                    + (email == null ? "deny" : URLEncoder.encode(email, "UTF-8"))).openConnection();
            c.setInstanceFollowRedirects(false);
            c.getResponseCode();
            return c.getHeaderField("Location");
        }
        throw new AssertionError("no browser was opened");
    }

    /** Opens a link, as the browser does with a redirect. */
    public static void follow(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        try { c.getResponseCode(); } catch (java.io.IOException ignore) {} // the app may close early
    }
}
