// Stand-in for the network between the app and the fixed https hosts that it names (Google's and
// the update server): a JVM-wide URLStreamHandlerFactory that sends their URLs to the local Server
// as http://127.0.0.1:<port>/<host><path>. Other https hosts can't be reached here.
package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.List;

public final class Hosts implements URLStreamHandlerFactory {
    static final List<String> NAMES = Arrays.asList("accounts.google.com", "oauth2.googleapis.com",
            "www.googleapis.com", "generativelanguage.googleapis.com", "updates.example");

    // The factory can be set once per JVM, and each Robolectric sandbox loads its own copy of this
    // class: the flag and the server's port live in System properties, which every copy sees.
    static synchronized void install(int port) {
        System.setProperty("stubs.port", String.valueOf(port));
        if (System.getProperty("stubs.hosts") != null) return;
        URL.setURLStreamHandlerFactory(new Hosts());
        System.setProperty("stubs.hosts", "installed");
    }

    @Override public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) return null;
        return new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!NAMES.contains(u.getHost())) throw new IOException("no network here: " + u.getHost());
                return new URL("http://127.0.0.1:" + System.getProperty("stubs.port") + "/"
                        + u.getHost() + u.getFile()).openConnection();
            }
        };
    }
}
