// Stand-in for the services the plugin talks to, which can't be had here: the symbol store
// (POST /v2/store/proguard) and a Sentry server (its envelope endpoint, /api/<project>/envelope/).
// One HTTPS server on localhost, with a self-signed key that keytool makes at the first start.
//
// Usage: java stubs/ServiceStub.java PORT API_TOKEN DATA_DIR
// Mappings are kept as DATA_DIR/<app>/<build id>/mapping.txt; the trust store for clients is
// DATA_DIR/stub.p12 (password "changeit").
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServiceStub {

    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        Path dataDir = Files.createDirectories(Path.of(args[2]));

        File keyStoreFile = dataDir.resolve("stub.p12").toFile();
        if (!keyStoreFile.exists()) {
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            // Clients take this file as their whole trust store, so it also holds the JVM's own CAs.
            KeyStore created = KeyStore.getInstance(keyStoreFile, PASSWORD);
            KeyStore defaults = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), PASSWORD);
            for (String alias : Collections.list(defaults.aliases())) {
                created.setCertificateEntry(alias, defaults.getCertificate(alias));
            }
            try (OutputStream out = new FileOutputStream(keyStoreFile)) {
                created.store(out, PASSWORD);
            }
        }
        KeyStore keyStore = KeyStore.getInstance(keyStoreFile, PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v2/store/proguard", exchange -> handle(exchange, () -> storeMapping(exchange, token, dataDir)));
        // Any path under /api/ is taken as an envelope and answered 200 with an empty body, with
        // no check of the DSN key or project id; a Sentry server checks the key and answers an
        // accepted envelope with a JSON body holding the event id.
        server.createContext("/api/", exchange -> handle(exchange, () -> printEnvelope(exchange)));
        // Any other path: read the request whole, then answer 404.
        server.createContext("/", exchange -> handle(exchange, () -> {
            exchange.getRequestBody().readAllBytes();
            return 404;
        }));
        server.start();
        System.out.println("Service stub listening on https://localhost:" + port);
    }

    interface Handler {
        int run() throws IOException;
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        int status;
        try {
            status = handler.run();
        } catch (RuntimeException | IOException ex) {
            ex.printStackTrace();
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** Takes a multipart upload with the fields app, token, id and file. */
    private static int storeMapping(HttpExchange exchange, String token, Path dataDir) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) {
            return 400;
        }
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd >= 0 && name.find() && name.start() < headerEnd) {
                fields.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2));
            }
        }
        String app = fields.get("app");
        String id = fields.get("id");
        String file = fields.get("file");
        if (app == null || id == null || file == null || !app.matches("\\w+") || !id.matches("[\\w-]+")) {
            System.out.println("Refused upload with missing or bad fields: " + fields.keySet());
            return 400;
        }
        if (!token.equals(fields.get("token"))) {
            System.out.println("Refused mapping upload with a wrong token {app=" + app + ", id=" + id + "}");
            return 403;
        }
        Path mapping = Files.createDirectories(dataDir.resolve(app).resolve(id)).resolve("mapping.txt");
        Files.write(mapping, file.getBytes(StandardCharsets.ISO_8859_1));
        System.out.println("Received mapping {app=" + app + ", id=" + id + ", bytes=" + Files.size(mapping) + "}");
        return 200;
    }

    /** Prints the exception and tags of each event in a Sentry envelope. */
    private static int printEnvelope(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        for (int i = 1; i + 1 < lines.length; i += 2) {
            if (lines[i].contains("\"type\":\"event\"")) {
                Matcher exception = Pattern.compile("\"type\":\"([^\"]*)\",\"value\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(lines[i + 1]);
                Matcher tags = Pattern.compile("\"tags\":\\{[^}]*\\}").matcher(lines[i + 1]);
                StringBuilder out = new StringBuilder("Received Sentry event:");
                while (exception.find()) {
                    out.append(" exception {").append(exception.group(1)).append(": ").append(exception.group(2)).append("}");
                }
                System.out.println(out.append(" ").append(tags.find() ? tags.group() : "\"tags\":{}"));
            }
        }
        return 200;
    }
}
