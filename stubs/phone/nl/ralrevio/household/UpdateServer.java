// Stand-in for the update server: it offers one APK, or none, over HTTPS with the key that
// javax.net.ssl.keyStore names. The metadata is computed from the file when the server starts.
package nl.ralrevio.household;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final String PATH = "/api/v1/updates/android";

    /** Starts the server; apk is null for a server that offers no update. */
    public static HttpsServer start(int port, String apk, String packageId, long versionCode, String versionName)
            throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        String release, file;
        if (apk == null) release = file = null;
        else {
            byte[] bytes = Files.readAllBytes(Paths.get(apk));
            StringBuilder hash = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hash.append(String.format("%02x", item & 255));
            }
            release = String.format(
                    "{\"schemaVersion\":1,\"packageId\":\"%s\",\"versionCode\":%d,\"versionName\":\"%s\",\"sha256\":\"%s\",\"size\":%d}",
                    packageId, versionCode, versionName, hash, bytes.length
            );
            file = PATH + "/" + versionCode + "-" + hash + ".apk";
        }
        server.createContext(PATH, exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            int status = 404;
            if (path.equals(PATH)) {
                status = release == null ? 204 : 200;
                if (release != null) body = release.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(file)) {
                status = 200;
                body = Files.readAllBytes(Paths.get(apk));
            }
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Arguments: port [apk packageId versionCode versionName]; the key is javax.net.ssl.keyStore. */
    public static void main(String[] args) throws Exception {
        boolean offers = args.length > 1;
        start(Integer.parseInt(args[0]), offers ? args[1] : null, offers ? args[2] : null,
                offers ? Long.parseLong(args[3]) : 0, offers ? args[4] : null);
        System.out.println("Update server on https://localhost:" + args[0]);
    }
}
