package com.ali.hesabat;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

// The app's start: a WebView page whose calls the bridge hands to Drive, AlarmRx and Updater.
public class MainActivity extends Activity {
    private WebView web;
    private Drive drive;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        drive = new Drive(getApplicationContext());
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "Android");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    // Hands a slow call's answer to the page function cb, on the UI thread.
    private void answer(String cb, String out) {
        runOnUiThread(() -> web.evaluateJavascript(cb + "(" + JSONObject.quote(out) + ")", null));
    }

    /** What the page can call, as window.Android. */
    class Bridge {
        // Each Drive op on its own thread: signin waits for the browser, and paste must run meanwhile.
        @JavascriptInterface public void drive(String op, String input, String cb) {
            new Thread(() -> answer(cb, drive.run(op, input))).start();
        }

        @JavascriptInterface public void schedule(String listJson) {
            AlarmRx.schedule(MainActivity.this, listJson);
        }

        @JavascriptInterface public String alarmStatus() {
            return AlarmRx.status(MainActivity.this);
        }

        // Rings at once through AlarmRx with id "test", which leaves the log and stored list alone.
        @JavascriptInterface public void testRing(String title, String text) throws Exception {
            AlarmRx.pi(MainActivity.this, "test", title, text).send();
        }

        // op "install" installs the update, anything else checks for one.
        @JavascriptInterface public void update(String op, String cb) {
            new Thread(() -> answer(cb, "install".equals(op)
                    ? Updater.install(MainActivity.this) : Updater.check(MainActivity.this))).start();
        }
    }
}
