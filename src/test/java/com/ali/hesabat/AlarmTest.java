/*
 * Robolectric tests of the alarm side of the bridge. Each test drives AlarmRx through Page's
 * bridge or calls it directly. It then checks four things: the alarms the shadow AlarmManager
 * holds, the "list" and "log" JSON arrays in the AlarmRx.PREF preferences, and the notifications
 * posted under Math.abs(id.hashCode()). The helpers build alarm lists, read back the stored ids,
 * and plant overdue entries straight into the stored list.
 */
package com.ali.hesabat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    final Page page = new Page();
    final Context c = page.activity;
    final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    final ShadowAlarmManager alarms = shadowOf(am);
    final NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    final SharedPreferences sp = c.getSharedPreferences(AlarmRx.PREF, Context.MODE_PRIVATE);
    /**
     * Taken once per test instance, and every timestamp is an offset from it, so expected trigger
     * times compare exactly.
     */
    long now = System.currentTimeMillis();

    /**
     * Takes id and time pairs, so list("a", 5) gives [{"id":"a","ts":5,"title":"Ta","text":"Xa"}];
     * an odd argument count throws on idTs[i + 1].
     */
    static String list(Object... idTs) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < idTs.length; i += 2)
            a.put(new JSONObject().put("id", idTs[i]).put("ts", idTs[i + 1]).put("title", "T" + idTs[i]).put("text", "X" + idTs[i]));
        return a.toString();
    }

    /**
     * Returns the trigger times in ascending order and fails unless each alarm carries
     * AlarmClockInfo, that is, was set as an alarm clock.
     */
    List<Long> set() {
        List<Long> ts = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            assertNotNull(a.getAlarmClockInfo());
            ts.add(a.getTriggerAtMs());
        }
        Collections.sort(ts);
        return ts;
    }

    /**
     * Joins the stored ids with spaces, and for "log" adds each entry's k, giving strings such as
     * "late:missed".
     */
    String stored(String key) throws Exception {
        JSONArray a = new JSONArray(sp.getString(key, "[]"));
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.length(); i++) s.append(a.getJSONObject(i).getString("id")).append(key.equals("log") ? ":" + a.getJSONObject(i).getString("k") + " " : " ");
        return s.toString().trim();
    }

    Notification posted(String id) {
        return shadowOf(nm).getNotification(Math.abs(id.hashCode()));
    }

    // An alarm that stayed in the stored list past its time, as when the phone was off.
    void storeOverdue(String id, long ago) throws Exception {
        // Writes straight into "list", past AlarmRx, so only the next schedule, boot or status
        // call reads it.
        JSONArray a = new JSONArray(sp.getString("list", "[]")).put(new JSONArray(list(id, now - ago)).get(0));
        sp.edit().putString("list", a.toString()).apply();
    }

    /**
     * The second schedule must drop "old" from the set alarms, and must drop "p" (only 1 s past,
     * inside the grace) without logging it. "late" (120 s past) must be logged as missed and
     * notified.
     */
    @Test public void scheduleSetsFutureAlarmsCancelsOldOnesAndReportsMissed() throws Exception {
        page.bridge.schedule(list("old", now + 3600000));
        storeOverdue("late", 120000);
        page.bridge.schedule(list("a", now + 3600000, "b", now + 7200000, "p", now - 1000));
        assertEquals(List.of(now + 3600000, now + 7200000), set());
        assertEquals("a b", stored("list"));
        assertEquals("late:missed", stored("log"));
        assertNotNull(posted("missed-late"));
    }

    @Test public void firedAlarmRingsLogsAndLeavesTheList() throws Exception {
        page.bridge.schedule(list("a", now + 3600000, "b", now + 7200000));
        // The earliest alarm is "a" at +1 h; idling the main looper runs the receiver's work.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = posted("a");
        assertEquals(AlarmRx.CH, n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        assertEquals("Ta", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Xa", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("a:fired", stored("log"));
        assertEquals("b", stored("list"));
    }

    @Test public void testRingOnlyRings() throws Exception {
        page.bridge.schedule(list("a", now + 3600000));
        page.bridge.testRing("Tt", "Xt");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tt", posted("test").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // An empty log reads as "", since the "[]" default yields no ids.
        assertEquals("", stored("log"));
        assertEquals("a", stored("list"));
    }

    /**
     * The same Page runs twice, so on the second pass the log holds both missed entries, newest
     * first; that is why only the first word is checked.
     */
    @Test public void bootAndUpdateReportMissedAndSetTheRestAgain() throws Exception {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            page.bridge.schedule(list("a", now + 3600000));
            storeOverdue("gone" + action, 120000);
            // Emptying AlarmManager makes the later set() prove that the broadcast set "a" again.
            am.cancelAll(); // the phone restarts
            c.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("gone" + action + ":missed", stored("log").split(" ")[0]);
            assertNotNull(posted("missed-gone" + action));
            assertEquals(List.of(now + 3600000), set());
            assertEquals("a", stored("list"));
        }
    }

    @Test public void statusTellsPendingNextAndLogNewestFirst() throws Exception {
        // The list is given out of order, so next must be the earliest future time (+1 h), not the
        // first entry.
        page.bridge.schedule(list("a", now + 7200000, "b", now + 3600000));
        AlarmRx.logAdd(c, "1", "", "", "fired");
        AlarmRx.logAdd(c, "2", "", "", "missed");
        JSONObject s = new JSONObject(page.bridge.alarmStatus());
        assertEquals(2, s.getInt("pending"));
        assertEquals(now + 3600000, s.getLong("next"));
        assertEquals("2", s.getJSONArray("log").getJSONObject(0).getString("id"));
    }

    @Test public void rules() throws Exception {
        // 90 s grace: only an alarm more than 90 s overdue counts as missed.
        storeOverdue("soon", 60000);
        // 60 s and 100 s overdue fall on either side of the 90 s grace, so only "missed" is logged
        // and no notification exists for "soon".
        storeOverdue("missed", 100000);
        AlarmRx.schedule(c, "[]");
        assertEquals("missed:missed", stored("log"));
        assertNull(posted("missed-soon"));
        // The log keeps the newest 60 entries.
        for (int i = 0; i < 61; i++) AlarmRx.logAdd(c, "n" + i, "", "", "fired");
        JSONArray log = new JSONArray(sp.getString("log", "[]"));
        assertEquals(60, log.length());
        assertEquals("n60", log.getJSONObject(0).getString("id"));
        assertEquals("n1", log.getJSONObject(59).getString("id"));
        // next is 0 when nothing lies ahead, even with a stored alarm that is past.
        sp.edit().putString("list", list("past", now - 1000)).apply();
        assertEquals(0, new JSONObject(page.bridge.alarmStatus()).getLong("next"));
    }
}
