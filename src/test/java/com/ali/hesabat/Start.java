package com.ali.hesabat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric, its host here (mvn -B test -Dtest=Start), and makes the page's first two calls. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Page page = new Page();
        System.out.println("page: " + shadowOf(page.web).getLastLoadedUrl());
        System.out.println("drive status: " + page.drive("status", "{}"));
        System.out.println("alarm status: " + page.bridge.alarmStatus());
    }
}
