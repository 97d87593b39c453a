// Stand-in for the servers that the app names and that can't be reached here: Google's consent
// page (accounts.google.com), token endpoint (oauth2.googleapis.com), Drive v3 appDataFolder files
// (www.googleapis.com), Gemini generateContent (generativelanguage.googleapis.com) and the app's
// update server (updates.example). One small HTTP server on 127.0.0.1 does their work; Hosts sends
// the app's https URLs to it, so a request arrives here as /<host><path>.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Server {
    /** OAuth clients: client id to secret. */
    public static final Map<String, String> clients = new ConcurrentHashMap<>();
    /** Gemini API keys that are accepted. */
    public static final Set<String> keys = ConcurrentHashMap.newKeySet();
    /** What the update server serves, by path under its host ("/update/android.json"). */
    public static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /** Paths asked of the update server, in order. */
    public static final List<String> asked = new CopyOnWriteArrayList<>();

    static final Map<String, String[]> codes = new ConcurrentHashMap<>();  // code: client, redirect, challenge, email
    static final Map<String, String[]> grants = new ConcurrentHashMap<>(); // refresh token: client, email
    static final Map<String, String> access = new ConcurrentHashMap<>();   // access token: email
    /** Drive files (id, owner, name, space, body), oldest first. */
    public static final List<JSONObject> files = new CopyOnWriteArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static HttpServer http;

    /** Starts the server once and sends the app's hosts to it. */
    public static synchronized void start() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", Server::handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }
        Hosts.install(http.getAddress().getPort());
    }

    /** Revokes a refresh token, as the account's owner can. */
    public static void revoke(String refreshToken) { grants.remove(refreshToken); }

    static String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange x, int code, String body) throws IOException {
        send(x, code, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, byte[] b) throws IOException {
        if (!x.getResponseHeaders().containsKey("Content-Type"))
            x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    static String error(int code, String status) {
        return "{\"error\":{\"code\":" + code + ",\"status\":\"" + status + "\"}}";
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String raw = x.getRequestURI().getRawPath();
            int slash = raw.indexOf('/', 1);
            String host = slash < 0 ? "" : raw.substring(1, slash), path = slash < 0 ? "" : raw.substring(slash);
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            byte[] in = x.getRequestBody().readAllBytes();
            if (host.equals("accounts.google.com") && path.equals("/o/oauth2/v2/auth")) consent(x, q);
            else if (host.equals("oauth2.googleapis.com") && path.equals("/token")) tokens(x, form(new String(in, StandardCharsets.UTF_8)));
            else if (host.equals("www.googleapis.com")) drive(x, path, q, in);
            else if (host.equals("generativelanguage.googleapis.com") && path.startsWith("/v1beta/models/"))
                gemini(x, path.substring("/v1beta/models/".length()), in);
            else if (host.equals("updates.example")) update(x, path);
            else send(x, 404, error(404, "NOT_FOUND"));
        } catch (Exception e) {
            send(x, 400, error(400, "INVALID_ARGUMENT"));
        }
    }

    // The browser adds the user's answer as consent=<email>, or consent=deny.
    static void consent(HttpExchange x, Map<String, String> q) throws Exception {
        // The consent page redirects at once with a 302 built from the consent parameter, unlike
        // Google's page, which waits for the user to choose.
        String redirect = q.get("redirect_uri"), answer = q.get("consent");
        String back = "?state=" + URLEncoder.encode(q.getOrDefault("state", ""), "UTF-8");
        if (answer == null || answer.equals("deny")) back += "&error=access_denied";
        else {
            String code = token();
            codes.put(code, new String[]{q.get("client_id"), redirect, q.get("code_challenge"), answer});
            back += "&code=" + code;
        }
        x.getResponseHeaders().set("Location", redirect + back);
        send(x, 302, "");
    }

    static void tokens(HttpExchange x, Map<String, String> f) throws Exception {
        String cid = f.get("client_id");
        if (cid == null || !clients.containsKey(cid) || !clients.get(cid).equals(f.get("client_secret"))) {
            send(x, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String email;
        JSONObject o = new JSONObject();
        if ("authorization_code".equals(f.get("grant_type"))) {
            String[] c = codes.remove(f.getOrDefault("code", ""));
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
                    .getInstance("SHA-256").digest(f.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII)));
            if (c == null || !c[0].equals(cid) || !c[1].equals(f.get("redirect_uri")) || !c[2].equals(challenge)) {
                send(x, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            email = c[3];
            String refresh = token();
            grants.put(refresh, new String[]{cid, email});
            String payload = new JSONObject().put("iss", "https://accounts.google.com").put("aud", cid)
                    .put("email", email).toString();
            // The id_token carries a fixed signature part here, unlike Google's id tokens, which
            // are signed JWTs.
            o.put("refresh_token", refresh).put("id_token", "e30." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln");
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            String[] g = grants.get(f.getOrDefault("refresh_token", ""));
            if (g == null || !g[0].equals(cid)) {
                send(x, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            email = g[1];
        } else {
            send(x, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String at = token();
        access.put(at, email);
        // Access tokens never expire in this stub even though expires_in is sent, unlike Google's,
        // which stop working after that time.
        send(x, 200, o.put("access_token", at).put("token_type", "Bearer").put("expires_in", 3599).toString());
    }

    // Drive v3: files of the token's owner in appDataFolder, listed and read, created by a multipart
    // upload and updated by a media upload sent as POST with X-HTTP-Method-Override: PATCH.
    static void drive(HttpExchange x, String path, Map<String, String> q, byte[] in) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String owner = auth == null || !auth.startsWith("Bearer ") ? null : access.get(auth.substring(7));
        if (owner == null) { send(x, 401, error(401, "UNAUTHENTICATED")); return; }
        String post = x.getRequestMethod().equals("POST") ? x.getRequestHeaders().getFirst("X-HTTP-Method-Override") : null;
        if (path.equals("/drive/v3/files") && x.getRequestMethod().equals("GET")) {
            // Only a q of the exact form name='…' is understood; any other q is matched as a
            // literal file name, unlike Drive's query language with operators such as and or
            // contains.
            String name = q.getOrDefault("q", "").replaceAll("^name='(.*)'$", "$1");
            int size = Integer.parseInt(q.getOrDefault("pageSize", "100"));
            JSONArray list = new JSONArray();
            for (JSONObject f : files)
                if (list.length() < size && f.getString("owner").equals(owner) && f.getString("name").equals(name)
                        && q.getOrDefault("spaces", "drive").equals(f.getString("space")))
                    list.put(new JSONObject().put("id", f.getString("id")));
            send(x, 200, new JSONObject().put("files", list).toString());
            return;
        }
        if (path.equals("/upload/drive/v3/files") && x.getRequestMethod().equals("POST")
                && "multipart".equals(q.get("uploadType"))) {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            String[] parts = new String(in, StandardCharsets.UTF_8)
                    .split("\r?\n?--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)));
            JSONObject meta = new JSONObject(parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4));
            JSONArray parents = meta.optJSONArray("parents");
            JSONObject f = new JSONObject().put("id", token()).put("owner", owner).put("name", meta.getString("name"))
                    .put("space", parents != null && "appDataFolder".equals(parents.optString(0)) ? "appDataFolder" : "drive")
                    .put("body", parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4));
            files.add(f);
            send(x, 200, new JSONObject().put("id", f.getString("id")).put("name", f.getString("name")).toString());
            return;
        }
        String id = path.substring(path.lastIndexOf('/') + 1);
        for (JSONObject f : files) {
            if (!f.getString("id").equals(id) || !f.getString("owner").equals(owner)) continue;
            if (path.equals("/drive/v3/files/" + id) && x.getRequestMethod().equals("GET") && "media".equals(q.get("alt"))) {
                x.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(x, 200, f.getString("body"));
                return;
            }
            // An update is accepted only as POST with X-HTTP-Method-Override: PATCH; a real PATCH
            // request gets 404 here, while Drive accepts PATCH directly.
            if (path.equals("/upload/drive/v3/files/" + id) && "PATCH".equals(post) && "media".equals(q.get("uploadType"))) {
                f.put("body", new String(in, StandardCharsets.UTF_8));
                send(x, 200, new JSONObject().put("id", id).put("name", f.getString("name")).toString());
                return;
            }
        }
        send(x, 404, error(404, "NOT_FOUND"));
    }

    // generateContent: the answer is worked out from the request's text parts.
    static void gemini(HttpExchange x, String path, byte[] in) throws Exception {
        if (!path.endsWith(":generateContent")) { send(x, 404, error(404, "NOT_FOUND")); return; }
        if (!keys.contains(String.valueOf(x.getRequestHeaders().getFirst("x-goog-api-key")))) {
            send(x, 400, error(400, "INVALID_ARGUMENT"));
            return;
        }
        JSONArray contents = new JSONObject(new String(in, StandardCharsets.UTF_8)).getJSONArray("contents");
        StringBuilder asked = new StringBuilder();
        for (int i = 0; i < contents.length(); i++) {
            JSONArray parts = contents.getJSONObject(i).getJSONArray("parts");
            for (int j = 0; j < parts.length(); j++) asked.append(parts.getJSONObject(j).optString("text"));
        }
        // No model runs: the reply is the model name, the character count and the joined text,
        // e.g. "gemini-x read 5 characters: salam".
        String text = path.substring(0, path.length() - ":generateContent".length()) + " read " + asked.length() + " characters: " + asked;
        JSONObject part = new JSONObject().put("text", text);
        JSONObject content = new JSONObject().put("role", "model").put("parts", new JSONArray().put(part));
        send(x, 200, new JSONObject().put("candidates", new JSONArray()
                .put(new JSONObject().put("content", content).put("finishReason", "STOP"))).toString());
    }

    static void update(HttpExchange x, String path) throws IOException {
        asked.add(path);
        byte[] b = served.get(path);
        if (b == null) { send(x, 404, ""); return; }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(x, 200, b);
    }
}
