/*
 * Keeps a JSON list of alarm entries (id, ts, title, text) in shared preferences, registers each
 * future one with AlarmManager as an alarm clock, and posts an insistent full-screen notification
 * when one is delivered. schedule reads the stored list, logs and notifies entries that passed
 * without firing, cancels every stored alarm, then registers and stores the entries of the new
 * list that are still due. onReceive serves two kinds of broadcast: boot or package replacement,
 * which feeds the stored list back through schedule, and the app's own DUE broadcast, which
 * notifies and then records the entry as fired and removes it from the list. status gathers
 * permission state, the stored list and the log into one JSON string.
 */
package com.ali.hesabat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Schedules due-date alarms via AlarmClock, shows them as full-screen notifications and reschedules after boot/update.
public class AlarmRx extends BroadcastReceiver {
    /**
     * Channel id used both when the channel is created in notifyNow and when status reads its
     * importance.
     */
    static final String CH = "hesabat_ring";
    /**
     * One preferences file holds two JSON arrays: "list" for scheduled entries and "log" for fired
     * or missed ones.
     */
    static final String PREF = "hesabat_alarms";
    // An alarm counts as missed only when it is more than this overdue (90 s).
    static final long GRACE = 90000;

    /**
     * Puts the new entry first and copies old entries after it until 60 are held. With 60 stored,
     * the result is the new entry plus the 59 newest old ones, so the oldest is dropped. Any parse
     * or write error is swallowed.
     */
    static void logAdd(Context c, String id, String t, String tx, String k) {
        try {
            SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            JSONArray old = new JSONArray(sp.getString("log", "[]"));
            JSONArray nw = new JSONArray();
            JSONObject e = new JSONObject();
            // k is the kind; this file passes "missed" or "fired".
            e.put("id", id).put("t", System.currentTimeMillis()).put("title", t == null ? "" : t).put("text", tx == null ? "" : tx).put("k", k);
            nw.put(e);
            for (int i = 0; i < old.length() && nw.length() < 60; i++) nw.put(old.getJSONObject(i));
            sp.edit().putString("log", nw.toString()).apply();
        } catch (Exception ignore) {}
    }

    /**
     * Removes every entry whose id equals skipId and keeps all others in order, including entries
     * with no id.
     */
    static void dropPending(Context c, String skipId) {
        try {
            SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            JSONArray oldArr = new JSONArray(sp.getString("list", "[]"));
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < oldArr.length(); i++) {
                JSONObject x = oldArr.getJSONObject(i);
                if (!skipId.equals(x.optString("id"))) newArr.put(x);
            }
            sp.edit().putString("list", newArr.toString()).apply();
        } catch (Exception ignore) {}
    }

    // مواعیدی که زمانشان گذشته و شلیک نشده‌اند (گوشی خاموش/فورس‌استاپ بوده) → لاگ و اعلان
    static void sweepMissed(Context c, JSONArray oldArr, long now) {
        // Each entry has its own try, so an entry without a readable ts is skipped and the rest
        // are still checked.
        for (int i = 0; i < oldArr.length(); i++) {
            try {
                JSONObject x = oldArr.getJSONObject(i);
                // The grace keeps an alarm that is only about to fire from counting as missed.
                if (x.getLong("ts") < now - GRACE) { // >۹۰ ثانیه دیرتر از زمان → شلیک نخورده
                    // A fixed label is prefixed to the stored title for the missed notice.
                    String t = "\u0641\u0627\u062a\u0643 \u0645\u0648\u0639\u062f: " + x.optString("title");
                    logAdd(c, x.optString("id"), x.optString("title"), x.optString("text"), "missed");
                    // The "missed-" prefix yields a different notification id from the one a
                    // delivered alarm uses, so the two notices never replace each other.
                    notifyNow(c, "missed-" + x.optString("id"), t, x.optString("text"));
                }
            } catch (Exception ignore) {}
        }
    }

    static void schedule(Context c, String listJson) { schedule(c, listJson, true); }

    static void schedule(Context c, String listJson, boolean checkMissed) {
        try {
            SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            JSONArray oldArr = new JSONArray(sp.getString("list", "[]"));
            long now = System.currentTimeMillis();
            // قبل از جایگزینی لیست: مواعید گذشتهٔ گمشده را به لاگ ببر
            if (checkMissed) sweepMissed(c, oldArr, now);
            // Ids present before this call; the grace rule below uses them to tell a stored,
            // undelivered alarm from a new entry.
            Set<String> pending = new HashSet<>();
            for (int i = 0; i < oldArr.length(); i++) {
                JSONObject x = oldArr.getJSONObject(i);
                pending.add(x.getString("id"));
                // Cancellation matches on action, data and component, and ignores extras, so empty
                // title and text still cancel the alarm set for this id.
                am.cancel(pi(c, x.getString("id"), "", ""));
            }
            // If listJson cannot be parsed, the exception comes after the old alarms were
            // cancelled, and the stored list is left as it was.
            JSONArray arr = new JSONArray(listJson);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject a = arr.getJSONObject(i);
                long ts = a.getLong("ts");
                // Past or current times are neither scheduled nor kept, except a stored, undelivered
                // alarm still within the 90 s grace, which is set again and fires at once.
                if (ts <= now && (ts < now - GRACE || !pending.contains(a.getString("id")))) continue;
                kept.put(a);
                // Opens MainActivity when the system's alarm-clock indicator is tapped; every
                // entry shares request code 0.
                PendingIntent show = PendingIntent.getActivity(c, 0,
                        new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(ts, show),
                        pi(c, a.getString("id"), a.optString("title"), a.optString("text")));
            }
            // نگه‌داشتن آینده‌ها
            sp.edit().putString("list", kept.toString()).apply();
        } catch (Exception ignore) {}
    }

    /**
     * Always returns a JSON string. Because all fields are put in one chain at the end, an earlier
     * exception yields "{}".
     */
    static String status(Context c) {
        JSONObject o = new JSONObject();
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean notif = nm.areNotificationsEnabled();
            boolean chan = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = nm.getNotificationChannel(CH);
                // A channel that does not exist yet counts as enabled.
                if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) chan = false;
            }
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            boolean battery = pm.isIgnoringBatteryOptimizations(c.getPackageName());
            SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            JSONArray a = new JSONArray(sp.getString("list", "[]"));
            // next stays 0 when no stored entry lies in the future; otherwise it is the smallest
            // such ts. pending counts every stored entry, past ones included.
            long next = 0;
            for (int i = 0; i < a.length(); i++) {
                long ts = a.getJSONObject(i).optLong("ts");
                if (ts > System.currentTimeMillis() && (next == 0 || ts < next)) next = ts;
            }
            o.put("notif", notif).put("channel", chan).put("battery", battery)
                    .put("pending", a.length()).put("next", next)
                    .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("android", Build.VERSION.RELEASE)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("log", new JSONArray(sp.getString("log", "[]")));
        } catch (Exception ignore) {}
        return o.toString();
    }

    static PendingIntent pi(Context c, String id, String title, String text) {
        Intent it = new Intent(c, AlarmRx.class).setAction("com.ali.hesabat.DUE")
                .setData(Uri.parse("hesabat://due/" + id)); // data یکتا → PendingIntent-dedup ناکارآمد نشود
        it.putExtra("id", id).putExtra("title", title).putExtra("text", text);
        // Every id shares request code 0, so the data URI alone keeps the PendingIntents apart.
        // FLAG_UPDATE_CURRENT writes the current title and text into an existing match.
        return PendingIntent.getBroadcast(c, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Full-screen alarm notification on the alarm channel.
    static void notifyNow(Context c, String id, String title, String text) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel exists, creating it again does not change its sound, vibration or
            // bypass settings; those stay as the user or the first creation left them.
            NotificationChannel ch = new NotificationChannel(CH,
                    "\u0645\u0646\u0628\u0647 \u0645\u0648\u0627\u0639\u064a\u062f \u0627\u0644\u062a\u062d\u0635\u064a\u0644",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
            Uri snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the ringtone when the device has no default alarm sound.
            if (snd == null) snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ch.setSound(snd, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.setBypassDnd(true);
            nm.createNotificationChannel(ch);
        }
        // Request code 1 keeps this PendingIntent separate from the request-code-0 one built in
        // schedule.
        PendingIntent show = PendingIntent.getActivity(c, 1,
                new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(c, CH);
        else b = new Notification.Builder(c).setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL);
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(show).setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setFullScreenIntent(show, true)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // Before channels existed, sound had to be set on the notification itself, on the alarm
        // stream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioManager.STREAM_ALARM);
        Notification n = b.build();
        // FLAG_INSISTENT repeats the sound until the notification is opened or cancelled.
        n.flags |= Notification.FLAG_INSISTENT;
        // The same id string always maps to the same notification id, so a repeat replaces the
        // earlier notice.
        nm.notify(Math.abs(id.hashCode()), n);
    }

    @Override public void onReceive(Context c, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // بعد از ریستارت گوشی/آپدیت اپ:
            // ۱) بقایای ثبت‌شدهٔ قبل از ریستارت که الان گذشته‌اند → لاگ و اعلان
            // ۲) ثبت مجدد آینده‌ها
            SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Passing the stored list back in means past entries are logged as missed first, then
            // dropped from the list; those within the 90 s grace are set again.
            schedule(c, sp.getString("list", "[]"), true);
            return;
        }
        // A DUE broadcast without an id is shown and logged under "x".
        String id = intent.getStringExtra("id") == null ? "x" : intent.getStringExtra("id");
        String t = intent.getStringExtra("title");
        String tx = intent.getStringExtra("text");
        notifyNow(c, id, t, tx);
        // The id "test" only shows the notification and leaves the log and list untouched.
        if (!"test".equals(id)) { logAdd(c, id, t, tx, "fired"); dropPending(c, id); }
    }
}
