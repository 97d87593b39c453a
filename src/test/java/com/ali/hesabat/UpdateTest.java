/*
 * Robolectric tests of Updater against the local server. They cover a manifest signed by a key
 * other than the app's, which must be refused before the apk is fetched, and the size, status and
 * host rules of Updater.get. They also cover UpdRx's handling of installer status broadcasts.
 */
package com.ali.hesabat;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stubs.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    final Page page = new Page();

    @Test public void manifestSignedByAnotherKeyIsRefused() throws Exception {
        Server.start();
        byte[] apk = "not the maker's apk".getBytes(StandardCharsets.UTF_8);
        String sha = Updater.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate());
        // The signed text is "hesabati-update|" then version, version code, file name and hex
        // SHA-256, joined by "|"; only the key differs from a valid manifest.
        s.update(("hesabati-update|2.0|2|app-2.apk|" + sha).getBytes(StandardCharsets.UTF_8));
        Server.served.put("/update/android.json", new JSONObject().put("ver", "2.0").put("vc", 2).put("file", "app-2.apk")
                .put("sha", sha).put("sig", Base64.getEncoder().encodeToString(s.sign())).toString().getBytes(StandardCharsets.UTF_8));
        Server.served.put("/update/app-2.apk", apk);
        assertEquals("err", page.update("check"));
        assertEquals("err", page.update("install"));
        // The last request is the manifest, and the apk is never requested, so install refuses
        // before downloading.
        assertEquals("/update/android.json", Server.asked.get(Server.asked.size() - 1));
        assertFalse(Server.asked.contains("/update/app-2.apk"));
    }

    /**
     * Passes only if Updater.get throws and the exception message equals why.
     */
    static void refused(String url, int cap, String why) {
        try {
            Updater.get(url, cap);
            fail(url);
        } catch (Exception e) {
            assertEquals(why, e.getMessage());
        }
    }

    @Test public void getRules() throws Exception {
        Server.start();
        Server.served.put("/update/ten.bin", new byte[10]);
        // A body exactly as long as the cap is accepted; one byte less than its length is refused
        // as "big".
        assertEquals(10, Updater.get(Updater.BASE + "ten.bin", 10).length);
        refused(Updater.BASE + "ten.bin", 9, "big");
        // A 404 from the server gives "http", while a URL on any host but the update server gives
        // "host".
        refused(Updater.BASE + "none.bin", 10, "http");
        refused("https://www.googleapis.com/update/ten.bin", 10, "host");
    }

    @Test public void installerAskingTheUserOpensItsConfirmation() {
        ShadowApplication app = shadowOf(page.activity.getApplication());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // SUCCESS must start nothing. PENDING_USER_ACTION must start the intent passed in
        // EXTRA_INTENT, with FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
        // activity from a receiver's context.
        for (int st : new int[]{PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_PENDING_USER_ACTION}) {
            page.activity.sendBroadcast(new Intent(page.activity, Updater.UpdRx.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, st).putExtra(Intent.EXTRA_INTENT, confirm));
            shadowOf(Looper.getMainLooper()).idle();
            if (st == PackageInstaller.STATUS_SUCCESS) assertNull(app.getNextStartedActivity());
        }
        Intent started = app.getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
