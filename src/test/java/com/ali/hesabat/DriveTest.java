/*
 * Robolectric tests of Drive's ops through the bridge, against the local stubs.Server, with
 * answers compared as exact JSON strings. Before each test the server is started and app-client is
 * registered with its secret, so CFG passes the token endpoint. Sign-in needs a browser: the test
 * starts the signin op without waiting, lets Browser answer the consent page, and then either
 * follows the redirect back to the app or pastes it through the paste op.
 */
package com.ali.hesabat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Browser;
import stubs.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    final Page page = new Page();
    final SharedPreferences sp = page.activity.getSharedPreferences("drive", Context.MODE_PRIVATE);
    /**
     * Matches the client registered in server(); a wrong sec would make every token request fail
     * with invalid_client.
     */
    static final String CFG = "{\"cid\":\"app-client\",\"sec\":\"app-secret\"}";

    @Before public void server() throws Exception {
        Server.start();
        Server.clients.put("app-client", "app-secret");
    }

    static String with(String key, String value) throws Exception {
        return new JSONObject(CFG).put(key, value).toString();
    }

    static String signed(String email) {
        return "{\"ok\":true,\"signed\":true,\"email\":\"" + email + "\"}";
    }

    static String err(String e) {
        return "{\"ok\":false,\"err\":\"" + e + "\"}";
    }

    String signIn(String email) throws Exception {
        // Returns at once, because the op runs on its own thread and stays blocked until the
        // redirect below reaches the app.
        page.bridge.drive("signin", CFG, "signin");
        Browser.follow(Browser.consent(email));
        return page.answer("signin");
    }

    @Test public void statusDiagSignout() throws Exception {
        // Without sec the config is refused before any browser opens.
        assertEquals(err("missing_config"), page.drive("signin", "{\"cid\":\"app-client\"}"));
        assertEquals(signed("s@example.com"), signIn("s@example.com"));
        assertEquals(signed("s@example.com"), page.drive("status", "{}"));
        // Only the tail of the diag text is pinned: the third step reports the token obtained and
        // saved.
        assertTrue(new JSONObject(page.drive("diag", "{}")).getString("diag").endsWith("3 token ok, saved"));
        assertEquals("{\"ok\":true}", page.drive("signout", "{}"));
        assertEquals("{\"ok\":true,\"signed\":false,\"email\":\"\"}", page.drive("status", "{}"));
    }

    @Test public void signinThroughTheBrowser() throws Exception {
        // A null email makes the consent page redirect with error=access_denied.
        assertEquals(err("denied"), signIn(null));
        assertEquals(signed("ali@example.com"), signIn("ali@example.com"));
    }

    @Test public void pasteFinishesAWaitingSignin() throws Exception {
        // Paste with no signin in progress is refused even with a well-formed link.
        assertEquals(err("no_pending"), page.drive("paste", with("url", "http://127.0.0.1:1/?code=c&state=s")));
        page.bridge.drive("signin", CFG, "waiting");
        String link = Browser.consent("paste@example.com");
        // Changing the state value must be refused, and it leaves the pending signin usable for
        // the later paste.
        assertEquals(err("bad_link"), page.drive("paste", with("url", link.replace("state=", "state=x"))));
        long pt = sp.getLong("pt", 0);
        // Moves the stored start time of the pending signin back by 16 minutes, which must count
        // as too old; it is then restored.
        sp.edit().putLong("pt", pt - 16 * 60 * 1000).apply();
        assertEquals(err("pending_old"), page.drive("paste", with("url", link)));
        sp.edit().putLong("pt", pt).apply();
        assertEquals(signed("paste@example.com"), page.drive("paste", with("url", link)));
        // The signin thread started above also answers, with the same account as the paste.
        assertEquals(signed("paste@example.com"), page.answer("waiting"));
    }

    /**
     * Counts the files the server holds for this owner after two puts: exactly one, so the second
     * put updates rather than creates.
     */
    @Test public void putCreatesThenUpdatesAndGetReadsIt() throws Exception {
        signIn("sync@example.com");
        assertEquals("{\"ok\":true,\"found\":false}", page.drive("get", CFG));
        assertEquals("{\"ok\":true}", page.drive("put", with("text", "{\"v\":1}")));
        assertEquals("{\"ok\":true}", page.drive("put", with("text", "{\"v\":2}")));
        assertEquals("{\"ok\":true,\"found\":true,\"text\":\"{\\\"v\\\":2}\"}", page.drive("get", CFG));
        int mine = 0;
        for (JSONObject f : Server.files) if (f.getString("owner").equals("sync@example.com")) mine++;
        assertEquals(1, mine);
    }

    @Test public void revokedSigninSignsOut() throws Exception {
        signIn("gone@example.com");
        // Removing the refresh token makes the next refresh fail with invalid_grant, which Drive
        // must turn into signed_out and a cleared status.
        Server.revoke(sp.getString("refresh", ""));
        assertEquals(err("signed_out"), page.drive("get", CFG));
        assertEquals("{\"ok\":true,\"signed\":false,\"email\":\"\"}", page.drive("status", "{}"));
    }

    @Test public void gemForwardsToGemini() throws Exception {
        Server.keys.add("gem-key");
        String body = "{\"contents\":[{\"parts\":[{\"text\":\"salam\"}]}]}";
        JSONObject ok = new JSONObject(page.drive("gem",
                new JSONObject().put("key", "gem-key").put("model", "gemini-x").put("text", body).toString()));
        assertEquals("gemini-x read 5 characters: salam", new JSONObject(ok.getString("text")).getJSONArray("candidates")
                .getJSONObject(0).getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text"));
        assertEquals(err("missing_key"), page.drive("gem", "{\"model\":\"gemini-x\"}"));
        // A model name containing a path must be refused before any request goes out.
        assertEquals(err("bad_model"), page.drive("gem", "{\"key\":\"gem-key\",\"model\":\"../x\"}"));
        // The server answers 400 for an unknown key, which Drive must report as gem_400.
        assertEquals(err("gem_400"), page.drive("gem", new JSONObject().put("key", "other").put("model", "gemini-x").put("text", body).toString()));
    }
}
