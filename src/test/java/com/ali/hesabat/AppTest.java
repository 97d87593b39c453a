/*
 * One smoke test of the app's wiring: the launcher intent resolves to MainActivity, which loads
 * the bundled index.html (open throws if the asset is missing). It also checks that Drive status
 * answers before sign-in, and that AlarmRx is a receiver for BOOT_COMPLETED.
 */
package com.ali.hesabat;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void launcherStartsThePageAndBootReachesAlarmRx() throws Exception {
        Page page = new Page();
        PackageManager pm = page.activity.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("com.ali.hesabat");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("file:///android_asset/index.html", shadowOf(page.web).getLastLoadedUrl());
        page.activity.getAssets().open("index.html").close();
        assertEquals("{\"ok\":true,\"signed\":false,\"email\":\"\"}", page.drive("status", "{}"));
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage("com.ali.hesabat");
        assertEquals(AlarmRx.class.getName(), pm.queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
    }
}
