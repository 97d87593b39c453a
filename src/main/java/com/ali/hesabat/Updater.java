/*
 * Fetches a signed JSON manifest from a fixed update host, checks its ECDSA signature against the
 * embedded public key, and compares its version code with the installed one. check only reports
 * whether a newer build exists. install also requests the unknown-sources permission when needed,
 * downloads the APK, matches its SHA-256 to the signed digest and writes it into a
 * PackageInstaller session. The result broadcast of that session reaches UpdRx. Both public
 * methods call manifest first, so nothing is downloaded or installed without a verified manifest.
 */
package com.ali.hesabat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/** Signed updates: ECDSA over "hesabati-update|ver|vc|file|sha256",
 *  applied via PackageInstaller. */
public class Updater {
  static final String BASE = "https://updates.example/update/";
  static final String PUB = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE3+AVFXDFPWxxY5mCR4SXrkhPcwTWPf2ZGsAqKGTAUH+jvYYBRMKApBirI9JHiqqIGqxP57UuTdAhfq5hHE5D9Q==";
  /**
   * Only URLs that begin with BASE are fetched, and redirects are not followed. The body is read
   * in 16 KiB chunks and rejected as soon as it passes cap, so a 70 KiB manifest fails on the read
   * that crosses 64 KiB.
   */
  static byte[] get(String url, int cap) throws Exception {
    if (!url.startsWith(BASE)) throw new Exception("host");
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(60000); c.setInstanceFollowRedirects(false);
    if (c.getResponseCode() != 200) throw new Exception("http");
    try (InputStream in = c.getInputStream()) { ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[16384]; int r;
    while ((r = in.read(b)) > 0) { o.write(b, 0, r); if (o.size() > cap) throw new Exception("big"); }
    return o.toByteArray(); }
  }
  /**
   * Writes two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64 characters.
   */
  static String hex(byte[] d) { StringBuilder s = new StringBuilder(); for (byte x : d) s.append(String.format("%02x", x)); return s.toString(); }
  static JSONObject manifest() throws Exception {
    byte[] mb = get(BASE + "android.json", 64 * 1024);
    JSONObject m = new JSONObject(new String(mb, "UTF-8"));
    // The signed text joins the fields in a fixed order with "|". For example, ver "1.2", vc 12
    // and file "a.apk" give "hesabati-update|1.2|12|a.apk|" followed by the sha value. Changing
    // the order or format stops existing signatures from verifying.
    String msg = "hesabati-update|" + m.getString("ver") + "|" + m.getInt("vc") + "|" + m.getString("file") + "|" + m.getString("sha");
    Signature sig = Signature.getInstance("SHA256withECDSA");
    sig.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(PUB, Base64.DEFAULT))));
    sig.update(msg.getBytes("UTF-8"));
    if (!sig.verify(Base64.decode(m.getString("sig"), Base64.DEFAULT))) throw new Exception("sig");
    String f = m.getString("file");
    // The name is appended to BASE when downloading, so it must be a bare .apk name.
    if (f.contains("/") || f.contains("..") || !f.endsWith(".apk")) throw new Exception("file");
    return m;
  }
  static int cur(Context ctx) throws Exception { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
  public static String check(Context ctx) {
    try { JSONObject m = manifest(); int vc = m.getInt("vc"); int c = cur(ctx);
      // Returns "vc|ver", such as "13|1.3", when the manifest is newer. It returns an empty string
      // when the installed build is the same or newer, and "err" on any failure.
      return vc > c ? (vc + "|" + m.getString("ver")) : ""; }
    catch (Throwable e) { return "err"; }
  }
  public static String install(Context ctx) {
    try {
      JSONObject m = manifest();
      if (m.getInt("vc") <= cur(ctx)) return "none";
      // From Android 8 this app needs the user's grant to install packages. Without it, the
      // settings page opens and "perm" is returned so the caller can try again later.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); return "perm";
      }
      byte[] apk = get(BASE + m.getString("file"), 40 * 1024 * 1024);
      String d = hex(MessageDigest.getInstance("SHA-256").digest(apk));
      // Ties the downloaded bytes to the signed digest, and the case of the hex digits does not
      // matter.
      if (!d.equalsIgnoreCase(m.getString("sha"))) return "err";
      PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      p.setAppPackageName(ctx.getPackageName());
      // On Android 12 and later the session asks to proceed without confirmation where the system
      // allows it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
      int sid = pi.createSession(p);
      try (PackageInstaller.Session s = pi.openSession(sid)) {
      OutputStream os = s.openWrite("hesabati", 0, apk.length); os.write(apk); s.fsync(os); os.close();
      Intent i = new Intent(ctx, UpdRx.class); i.setAction("com.ali.hesabat.UPD");
      // The session id is the request code, so each session gets its own PendingIntent.
      PendingIntent pe = PendingIntent.getBroadcast(ctx, sid, i, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
      s.commit(pe.getIntentSender());
      } catch (Throwable e) { pi.abandonSession(sid); throw e; }
      return "started";
    } catch (Throwable e) { return "err"; }
  }
  // broadcast from PackageInstaller: STATUS_PENDING_USER_ACTION -> launch the system confirmation
  public static class UpdRx extends BroadcastReceiver {
    /**
     * Statuses other than pending user action, including success and failure, are ignored, and
     * errors are swallowed. NEW_TASK is needed because the activity starts from a receiver
     * context.
     */
    @Override public void onReceive(Context ctx, Intent in) {
      try {
        int st = in.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          Intent c = in.getParcelableExtra(Intent.EXTRA_INTENT);
          if (c != null) { c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(c); }
        }
      } catch (Throwable ignore) {}
    }
  }
}
