// Stand-in for the app's own backend, which can't be had here: a small HTTPS server on
// 127.0.0.1:443 that serves the files of stubs/backend under /api/backend/ ("tv" and "radio" are
// the JSON lists of tv.json and radio.json, "icons/..." their pictures). It runs as a process of its
// own: java stubs/StubBackend.java KEYSTORE PASSWORD (from the project's folder; the tests and the
// start command launch it). The code's host names reach it through the run's settings in pom.xml:
// jdk.net.hosts.file (a copy of stubs/hosts) and the trust store target/stub.p12, whose key it uses.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubBackend {
    public static void main(String[] args) throws Exception {
        File root = new File("stubs/backend").getCanonicalFile();
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/backend/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/api/backend/".length());
            File file = new File(root, name + ".json").getCanonicalFile();
            if (!file.isFile()) file = new File(root, name).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type",
                        file.getName().endsWith(".json") ? "application/json" : "image/png");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("StubBackend: serving " + root + " at https://127.0.0.1:443/api/backend/");
    }
}
