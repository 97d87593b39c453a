/*
 * Test helper that stands in for the page's JavaScript. It turns the bridge's asynchronous answers
 * back into return values by running main-looper tasks and reading each script the activity
 * evaluates on its WebView.
 */
package com.ali.hesabat;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Plays the page's part: starts MainActivity and makes the page's calls on its bridge. */
class Page {
    /**
     * setup() runs the activity through create, start and resume, so onCreate has built the
     * WebView and the bridge.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * onCreate passes the WebView straight to setContentView, so it is the only child of the
     * content frame.
     */
    final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
    /**
     * Holds answers parsed while waiting for a different callback, until they are asked for.
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * The last script already parsed. It is compared by identity, so a new evaluation with the
     * same text is still recorded.
     */
    private String seen;
    private int calls;

    String drive(String op, String input) throws Exception {
        // Callback names are numbered per Page (cb1, cb2, …), so concurrent calls never share one.
        String cb = "cb" + ++calls;
        bridge.drive(op, input, cb);
        return answer(cb);
    }

    String update(String op) throws Exception {
        String cb = "cb" + ++calls;
        bridge.update(op, cb);
        return answer(cb);
    }

    /** Waits for the answer handed to the page function cb; answers to other calls are kept. */
    String answer(String cb) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 3000 rounds, sleeping 10 ms whenever the looper is idle, to give the bridge's
        // worker threads time to post.
        for (int i = 0; i < 3000 && !answers.containsKey(cb); i++) {
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js != seen) {
                seen = js;
                int p = js.indexOf('(');
                // An evaluated script looks like cb3("{\"ok\":true}"). The part before "(" is the
                // key, and parsing the quoted argument as a one-element JSON array undoes
                // JSONObject.quote, giving {"ok":true}.
                answers.put(js.substring(0, p), new JSONArray("[" + js.substring(p + 1, js.length() - 1) + "]").getString(0));
            }
        }
        if (!answers.containsKey(cb)) throw new AssertionError("no answer for " + cb);
        return answers.remove(cb);
    }
}
