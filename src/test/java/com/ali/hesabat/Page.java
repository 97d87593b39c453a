package com.ali.hesabat;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Plays the page's part: starts MainActivity and makes the page's calls on its bridge. */
class Page {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
    private int calls;

    String drive(String op, String input) throws Exception {
        String cb = "cb" + ++calls;
        bridge.drive(op, input, cb);
        return answer(cb);
    }

    String update(String op) throws Exception {
        String cb = "cb" + ++calls;
        bridge.update(op, cb);
        return answer(cb);
    }

    /** Waits for the answer handed to the page function cb. */
    String answer(String cb) throws Exception {
        for (int i = 0; i < 3000; i++, Thread.sleep(10)) { // Robolectric's clock stands still: count instead
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(cb + "("))
                return new JSONArray("[" + js.substring(cb.length() + 1, js.length() - 1) + "]").getString(0);
        }
        throw new AssertionError("no answer for " + cb);
    }
}
