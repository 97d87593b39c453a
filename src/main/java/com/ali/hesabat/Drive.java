/*
 * Runs named operations that take a JSON string and return a JSON string with an ok flag. Errors
 * are reported through an err field rather than thrown. status, signout and diag only read or
 * clear the "drive" preferences. gem forwards a request body to the Gemini generateContent
 * endpoint, and get and put read or replace one file in Drive's appDataFolder. Sign-in state lives
 * in those preferences: refresh and email once signed in, and pv, pr, ps and pt for a pending
 * sign-in that the loopback listener or a pasted link completes. Every file operation first trades
 * the stored refresh token for an access token and then looks up the file id.
 */
package com.ali.hesabat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

// Google Drive sync in the hidden appDataFolder: the app keeps one JSON file
// there. Gemini requests are forwarded from here as well.
//
// Sign-in is PKCE with a loopback redirect: a free local port is opened, the
// system browser returns the code there, and the code is exchanged for tokens.
// The pending sign-in is also saved so it can be finished from a pasted link.
//
// All operations except paste run under this object's lock.
class Drive {

    /**
     * Used both for preferences and for starting activities (the browser and MainActivity), so it
     * may be a non-Activity context.
     */
    private final Context ctx;
    /**
     * The socket that signin is blocked on. It is volatile so the unsynchronized paste path sees
     * the current one; closing it makes accept() throw SocketException in signin.
     */
    private volatile ServerSocket listener;

    Drive(Context c) { ctx = c; }

    /**
     * Keys kept here: refresh, email, diag, and the pending-sign-in keys pv, pr, ps and pt.
     */
    private SharedPreferences sp() {
        return ctx.getSharedPreferences("drive", Context.MODE_PRIVATE);
    }

    private static final String FILE_NAME = "hesabati-sync.json";
    private static final Charset U8 = Charset.forName("UTF-8");

    /**
     * URL-safe with no padding or line breaks. For example, 48 bytes give 64 characters, 32 bytes
     * give 43, and 16 bytes give 22.
     */
    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * With key null the result is just the ok flag, e.g. {"ok":true}. ok(false, "err", "bad_op")
     * gives {"ok":false,"err":"bad_op"}. The literal is returned only if building the JSON throws.
     */
    private static String ok(boolean v, String key, Object val) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", v);
            if (key != null) o.put(key, val);
            return o.toString();
        } catch (Exception e) { return "{\"ok\":false}"; }
    }

    private static String err(String msg) { return ok(false, "err", msg); }

    // op: check status, sign in (opens a browser on the loopback port), sign
    // out, send a Gemini request, read or write the sync file. The paste op is
    // not synchronized; see below.
    String run(String op, String input) {
        if (op.equals("paste")) {
            try {
                // An empty input is treated as an empty object, so optString yields "" for each
                // missing field.
                JSONObject req = new JSONObject(
                        input.length() == 0 ? "{}" : input);
                String out = pasteCode(req.optString("cid"),
                        req.optString("sec"), req.optString("url"));
                // On success, close a sign-in listener that is still waiting.
                // This runs outside the lock, since signin holds it while
                // blocked in accept().
                ServerSocket current = listener;
                // Success is detected by a substring of pasteCode's serialized output, which
                // carries "signed":true only when tokens were saved. After that, signin's
                // SocketException handler finds the refresh token and also reports signed.
                if (out.contains("\"signed\":true") && current != null) {
                    try { current.close(); } catch (Exception ex) {}
                }
                return out;
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                return err(String.valueOf(e.getMessage()));
            }
        }
        return runLocked(op, input);
    }

    /**
     * Synchronized, so a signin waiting on its listener for up to four minutes holds the lock.
     * Meanwhile status, get, put and the other locked ops wait behind it.
     */
    private synchronized String runLocked(String op, String input) {
        try {
            JSONObject in = new JSONObject(input.length() == 0 ? "{}" : input);
            String cid = in.optString("cid");
            String sec = in.optString("sec");

            if (op.equals("status")) {
                JSONObject o = new JSONObject();
                o.put("ok", true);
                // Signed means only that a refresh token is stored; it is not checked against
                // Google here.
                o.put("signed", sp().getString("refresh", "").length() > 0);
                o.put("email", sp().getString("email", ""));
                return o.toString();
            }
            if (op.equals("signout")) {
                // clear() removes every key, including diag and any pending sign-in.
                sp().edit().clear().apply();
                return ok(true, null, null);
            }
            if (op.equals("diag")) {
                JSONObject o = new JSONObject();
                o.put("ok", true);
                o.put("diag", sp().getString("diag", ""));
                return o.toString();
            }
            if (op.equals("signin")) return signin(cid, sec);

            if (op.equals("gem")) {
                String key = in.optString("key");
                String model = in.optString("model");
                if (key.length() == 0) return err("missing_key");
                // Model ids are a fixed charset; reject anything else before
                // it reaches a URL.
                if (!model.matches("[A-Za-z0-9._-]{1,60}")) return err("bad_model");
                // The key goes in a header, not the URL.
                HttpURLConnection c = open(
                        "https://generativelanguage.googleapis.com/v1beta/models/"
                        + model + ":generateContent", "POST", null);
                // Overrides the 60-second read timeout that open sets, since generation can take
                // longer.
                c.setReadTimeout(120000);
                c.setRequestProperty("x-goog-api-key", key);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                c.setDoOutput(true);
                // The text field is sent unchanged, so it must already be the complete request
                // JSON.
                c.getOutputStream().write(in.optString("text").getBytes(U8));
                int code = c.getResponseCode();
                // The error body is not read; a 429, for instance, is returned as err "gem_429".
                if (code != 200) return err("gem_" + code);
                JSONObject o = new JSONObject();
                o.put("ok", true);
                // The raw response JSON is passed back as a string, not parsed.
                o.put("text", read(c.getInputStream()));
                return o.toString();
            }

            // File operations.
            String token = accessToken(cid, sec);
            // Runs before the op name is checked. An unknown op from a signed-out user therefore
            // returns signed_out rather than bad_op.
            String fid = findFileId(token);

            if (op.equals("get")) {
                // No file yet is still a success, flagged with found false.
                if (fid == null) {
                    JSONObject o = new JSONObject();
                    o.put("ok", true);
                    o.put("found", false);
                    return o.toString();
                }
                // alt=media returns the file's content rather than its metadata.
                HttpURLConnection c = open(
                        "https://www.googleapis.com/drive/v3/files/" + fid + "?alt=media",
                        "GET", token);
                int code = c.getResponseCode();
                if (code != 200) return err("drive_" + code);
                JSONObject o = new JSONObject();
                o.put("ok", true);
                o.put("found", true);
                o.put("text", read(c.getInputStream()));
                return o.toString();
            }

            if (op.equals("put")) {
                String text = in.optString("text");
                HttpURLConnection c;
                byte[] body;
                if (fid == null) {
                    // No file yet: create it in appDataFolder with a multipart
                    // upload (metadata part, then content part).
                    String b = "hesabat" + System.currentTimeMillis();
                    // Each part is a boundary line, its headers, a blank line and then its
                    // content. The body ends with the boundary followed by two dashes.
                    body = (
                        "--" + b + "\r\nContent-Type: application/json; charset=UTF-8\r\n" +
                        "\r\n{\"name\":\"" + FILE_NAME + "\",\"parents\":[\"appDataFolder\"]}\r\n" +
                        "--" + b + "\r\nContent-Type: application/json; charset=UTF-8\r\n" +
                        "\r\n" + text + "\r\n--" + b + "--"
                    ).getBytes(U8);
                    c = open("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart", "POST", token);
                    c.setRequestProperty("Content-Type", "multipart/related; boundary=" + b);
                } else {
                    // The file exists, so only its content is replaced with a media upload; name
                    // and parent stay as they are.
                    body = text.getBytes(U8);
                    c = open("https://www.googleapis.com/upload/drive/v3/files/" + fid + "?uploadType=media", "POST", token);
                    // HttpURLConnection does not accept PATCH as a request method, so the request
                    // goes out as POST with an override header that asks for PATCH.
                    c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                    c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }
                c.setDoOutput(true);
                c.getOutputStream().write(body);
                int code = c.getResponseCode();
                // Only 200 counts as success for both the create and the update.
                return code == 200 ? ok(true, null, null) : err("drive_" + code);
            }
            return err("bad_op");
        } catch (Exception e) {
            return err(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Sets a 30-second connect and 60-second read timeout. The bearer header is added only when a
     * token is given; the token endpoint and gem pass null.
     */
    private HttpURLConnection open(String url, String m, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(m);
        c.setConnectTimeout(30000);
        c.setReadTimeout(60000);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    /**
     * Reads until read() stops returning bytes, buffers everything in memory and then decodes it
     * as UTF-8.
     */
    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = is.read(b)) > 0) bo.write(b, 0, n);
        return new String(bo.toByteArray(), U8);
    }

    // POST to the Google token endpoint; a non-200 throws with Google's error.
    private JSONObject requestToken(String body) throws Exception {
        HttpURLConnection c = open("https://oauth2.googleapis.com/token", "POST", null);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes(U8));
        int code = c.getResponseCode();
        // For 4xx and 5xx the body is on the error stream; the input stream would throw instead.
        String resp = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
        JSONObject o = new JSONObject(resp);
        // Google's error code, such as invalid_grant, becomes the exception message, which
        // accessToken compares against.
        if (code != 200) throw new Exception(o.optString("error", "token_" + code));
        return o;
    }

    /**
     * Form encoding, so a space becomes a plus sign.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    // Exchange the stored refresh token for a fresh access token.
    private String accessToken(String cid, String sec) throws Exception {
        String refresh = sp().getString("refresh", "");
        // With no stored refresh token this fails without any network call.
        if (refresh.length() == 0) throw new Exception("signed_out");
        try {
            JSONObject o = requestToken(
                "client_id=" + enc(cid) +
                "&client_secret=" + enc(sec) +
                "&refresh_token=" + enc(refresh) +
                "&grant_type=refresh_token");
            return o.getString("access_token");
        } catch (Exception e) {
            // A revoked grant clears the stored sign-in and surfaces as
            // signed_out.
            if ("invalid_grant".equals(e.getMessage())) {
                sp().edit().clear().apply();
                throw new Exception("signed_out");
            }
            throw e;
        }
    }

    /**
     * Searches appDataFolder by exact name, oldest first, and keeps one result. If several files
     * share the name, the first-created one is used, and fields=files(id) trims the reply to ids.
     * Returns null when none match.
     */
    private String findFileId(String token) throws Exception {
        String q = "name='" + FILE_NAME + "'";
        String url = "https://www.googleapis.com/drive/v3/files?spaces=appDataFolder"
            + "&q=" + enc(q) + "&orderBy=createdTime&fields=" + enc("files(id)") + "&pageSize=1";
        HttpURLConnection c = open(url, "GET", token);
        int code = c.getResponseCode();
        if (code != 200) throw new Exception("drive_" + code);
        JSONObject o = new JSONObject(read(c.getInputStream()));
        JSONArray files = o.optJSONArray("files");
        if (files == null || files.length() == 0) return null;
        return files.getJSONObject(0).getString("id");
    }

    // Sign-in finished from a link the user pasted. Verifier, redirect URI and
    // state come from the pending sign-in that signin saved.
    private String pasteCode(String cid, String sec, String url) throws Exception {
        String verifier = sp().getString("pv", "");
        String redirect = sp().getString("pr", "");
        String state = sp().getString("ps", "");
        // Without a saved verifier or redirect URI there is nothing to exchange the code against.
        if (verifier.length() == 0 || redirect.length() == 0) {
            diag("p no pending sign-in");
            return err("no_pending");
        }
        // 15 minutes is 900000 ms. A missing pt defaults to 0, so it always counts as too old; a
        // paste 16 minutes after signin saved it returns pending_old.
        if (System.currentTimeMillis() - sp().getLong("pt", 0) > 15 * 60 * 1000) {
            diag("p pending sign-in too old");
            return err("pending_old");
        }
        // The pasted link is the full redirect URL; code and state are read
        // from its query.
        Uri u;
        try { u = Uri.parse(url.trim()); } catch (Exception e) { return err("bad_link"); }
        String code = u.getQueryParameter("code");
        // A link without a state parameter gives null, which never equals the saved state.
        if (code == null || code.length() == 0 || !state.equals(u.getQueryParameter("state"))) {
            diag("p link has no matching code");
            return err("bad_link");
        }
        diag("p code pasted");
        // redirect_uri must be the same value used in the authorization request, which is why the
        // saved pr is sent rather than rebuilt.
        JSONObject t = requestToken(
            "client_id=" + enc(cid) +
            "&client_secret=" + enc(sec) +
            "&code=" + enc(code) +
            "&code_verifier=" + enc(verifier) +
            "&redirect_uri=" + enc(redirect) +
            "&grant_type=authorization_code");
        String refresh = t.optString("refresh_token");
        // Later operations depend on the refresh token alone, so a reply without one is treated as
        // failure and nothing is saved.
        if (refresh.length() == 0) { diag("p token ok but no refresh token"); return err("no_refresh"); }
        String email = "";
        try {
            // The id_token has three dot-separated base64url parts; the second is the JSON payload
            // holding the email claim. Any failure here leaves email empty without failing
            // sign-in.
            String[] part = t.optString("id_token").split("\\.");
            email = new JSONObject(new String(
                Base64.decode(part[1], Base64.URL_SAFE), U8))
                .optString("email");
        } catch (Exception e) {}
        // The pending keys are removed so the same link cannot be pasted again; pt stays behind.
        sp().edit().putString("refresh", refresh).putString("email", email)
            .remove("pv").remove("pr").remove("ps").apply();
        diag("p token ok, saved");
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("signed", true);
        o.put("email", email);
        return o.toString();
    }

    /**
     * Only the latest message is kept, prefixed with HH:mm:ss, and the diag op returns it. Write
     * failures are ignored so logging never breaks the caller.
     */
    private void diag(String s) {
        try {
            sp().edit().putString("diag",
                new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s).apply();
        } catch (Exception e) {}
    }

    private String signin(String cid, String sec) throws Exception {
        // Both client id and secret are needed: the id for the consent page, and both for the
        // token exchange.
        if (cid.length() == 0 || sec.length() == 0) return err("missing_config");
        SecureRandom random = new SecureRandom();
        byte[] rnd = new byte[48];
        random.nextBytes(rnd);
        // The verifier is 64 characters from 48 random bytes, inside PKCE's 43 to 128 length. The
        // challenge is the base64url SHA-256 of the verifier, matching the S256 method sent below.
        String verifier = b64(rnd);
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(U8));
        String challenge = b64(sha);
        byte[] sb = new byte[16];
        random.nextBytes(sb);
        // The state is 22 characters from 16 random bytes, compared exactly against what the
        // browser or pasted link returns.
        String state = b64(sb);

        // Port 0 lets the system choose a free port. Backlog 1, bound to the loopback address
        // only.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Published before the try so a paste can close it while accept() is waiting.
        listener = ss;
        diag("1 listening");
        try {
            // The redirect has no path, so the browser comes back with a request like GET
            // /?state=...&code=... HTTP/1.1.
            String redirect = "http://127.0.0.1:" + ss.getLocalPort();

            // Save the pending sign-in so it can also be finished from a
            // pasted link.
            sp().edit()
                .putString("pv", verifier)
                .putString("pr", redirect)
                .putString("ps", state)
                .putLong("pt", System.currentTimeMillis())
                .apply();
            // openid email makes the token reply carry an id_token with the email.
            // access_type=offline with prompt=consent asks Google to issue a refresh token.
            String auth = "https://accounts.google.com/o/oauth2/v2/auth"
                + "?client_id=" + enc(cid)
                + "&redirect_uri=" + enc(redirect)
                + "&response_type=code"
                + "&scope=" + enc("openid email https://www.googleapis.com/auth/drive.appdata")
                + "&code_challenge=" + challenge
                + "&code_challenge_method=S256"
                + "&access_type=offline&prompt=consent"
                + "&state=" + state;

            // Open the consent page in the system browser.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(auth));
            // Needed to start an activity from a context that may not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);

            // The browser returns the code on 127.0.0.1:<port>; give up after
            // four minutes.
            ss.setSoTimeout(240000);
            // The socket timeout bounds each single accept(), while the deadline bounds the whole
            // loop across extra connections the browser may open.
            long deadline = System.currentTimeMillis() + 240000;
            String code = null;
            while (System.currentTimeMillis() < deadline) {
                Socket s = ss.accept();
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), U8));
                    String reqLine = r.readLine();
                    // The path is the second space-separated token of the request line; a missing
                    // or malformed line gives an empty path.
                    String path = (reqLine != null && reqLine.split(" ").length > 1) ? reqLine.split(" ")[1] : "";
                    // A placeholder scheme and host let Uri parse the query out of a bare path.
                    Uri req = Uri.parse("http://x" + path);
                    boolean stateMatches = state.equals(req.getQueryParameter("state"));
                    // Every request gets a page; one that carries neither a
                    // matching code nor an error keeps the wait going.
                    boolean real = stateMatches && req.getQueryParameter("code") != null;
                    // An error parameter, for example when consent is refused, ends the wait with
                    // code still null, which is reported as denied.
                    boolean error = !real && req.getQueryParameter("error") != null;
                    String body = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\n\r\n"
                        + "<html dir=rtl><body style='font-family:sans-serif;text-align:center;margin-top:20vh'>"
                        + (real ? "<h2>تم تسجيل الدخول</h2><p>ارجع لبرنامج حساباتي.</p>" : "<p>...</p>")
                        + "</body></html>";
                    OutputStream out = s.getOutputStream();
                    out.write(body.getBytes(U8));
                    out.flush();
                    // continue still runs the finally block, so each connection is closed before
                    // the next accept().
                    if (!real && !error) continue;
                    if (real) code = req.getQueryParameter("code");
                    break;
                } finally {
                    s.close();
                }
            }
            if (code == null) { diag("2 browser did not return a code"); return err("denied"); }
            diag("2 browser returned code");
            // Bring the app back to the front.
            try {
                // Brings MainActivity forward from the browser; failures are ignored because the
                // token exchange does not depend on it.
                Intent back = new Intent(ctx, MainActivity.class);
                back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ctx.startActivity(back);
            } catch (Exception e) {}

            // Same exchange as in pasteCode, using the verifier and redirect from this call rather
            // than the saved copies.
            JSONObject tok = requestToken(
                "client_id=" + enc(cid) +
                "&client_secret=" + enc(sec) +
                "&code=" + enc(code) +
                "&code_verifier=" + enc(verifier) +
                "&redirect_uri=" + enc(redirect) +
                "&grant_type=authorization_code");
            String refresh = tok.optString("refresh_token");
            if (refresh.length() == 0) { diag("3 token ok but no refresh token"); return err("no_refresh"); }
            diag("3 token ok, saved");

            // Pull the account email out of the id_token payload.
            String email = "";
            try {
                String[] part = tok.optString("id_token").split("\\.");
                String payload = new String(Base64.decode(part[1], Base64.URL_SAFE), U8);
                email = new JSONObject(payload).optString("email");
            } catch (Exception e) {}

            // Saving the tokens also drops the pending sign-in, so a later paste returns
            // no_pending.
            sp().edit().putString("refresh", refresh).putString("email", email)
                .remove("pv").remove("pr").remove("ps").apply();
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("signed", true);
            o.put("email", email);
            return o.toString();
        } catch (SocketTimeoutException e) {
            diag("2 timeout, browser never reached the app");
            return err("timeout");
        } catch (SocketException e) {
            // The listener was closed, e.g. by a paste. If the paste finished
            // the sign-in, say so.
            if (sp().getString("refresh", "").length() > 0) {
                JSONObject done = new JSONObject();
                done.put("ok", true); done.put("signed", true);
                done.put("email", sp().getString("email", ""));
                return done.toString();
            }
            diag("2 listener closed");
            return err("denied");
        } catch (Exception e) {
            diag("x " + e.getClass().getSimpleName() + ": " + e.getMessage());
            throw e;
        } finally {
            // Runs on every path. The listener field still refers to this socket, and closing it
            // again from paste has no effect.
            ss.close();
        }
    }
}
