/*
 * STAND-IN SERVER, not part of the product. It replaces the two services the project talks to and
 * that can't be had here: the device sign-in service (POST /ap/register) and the cloud drive
 * service (POST /cdws, one signed call per operation, served by CloudStore). It also serves the
 * terms of use page (GET /tos/<version>.html). HTTPS on localhost with the certificate that
 * stubs/make-cert.sh makes.
 *
 * Usage: java -jar stubs/target/stubs.jar [port] [data folder] [keystore]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StandInServer {

    private final Map<String, String[]> accounts = new HashMap<String, String[]>();
    private final File dataDir;
    private final int port;

    public StandInServer(final int port, final File dataDir) throws IOException {
        this.port = port;
        this.dataDir = dataDir;
        dataDir.mkdirs();
        try (Scanner lines = new Scanner(StandInServer.class.getResourceAsStream("/accounts.txt"), "UTF-8")) {
            while (lines.hasNextLine()) {
                final String line = lines.nextLine().trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    final String[] fields = line.split("\\s+");
                    accounts.put(fields[0], fields);
                }
            }
        }
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 9443;
        final File data = new File(args.length > 1 ? args[1] : ".standin/data");
        final String keystore = args.length > 2 ? args[2] : ".standin/keystore.p12";
        new StandInServer(port, data).start(keystore);
        System.out.println("Stand-in server listening on https://localhost:" + port + ", data in " + data);
    }

    public void start(final String keystorePath) throws Exception {
        final char[] password = "changeit".toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/ap/register", this::register);
        server.createContext("/cdws", this::cloud);
        server.createContext("/tos/", this::termsPage);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    private Connection devices() throws Exception {
        final Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dataDir, "devices.db"));
        db.createStatement().executeUpdate(
                "CREATE TABLE IF NOT EXISTS devices(token TEXT PRIMARY KEY, email TEXT NOT NULL, publicKey TEXT NOT NULL)");
        return db;
    }

    static Map<String, String> parseForm(final String body) throws IOException {
        final Map<String, String> form = new HashMap<String, String>();
        for (final String pair : body.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readBody(final HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        try (InputStream in = exchange.getRequestBody()) {
            while ((count = in.read(buffer)) > 0) {
                body.write(buffer, 0, count);
            }
        }
        return body.toByteArray();
    }

    private static void reply(final HttpExchange exchange, final int status, final String type, final String text)
            throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Device sign-in: a form with email, password, deviceType, deviceSerialNumber, deviceName.
     * Success links a new token to a new RSA key pair and returns the private key.
     */
    private void register(final HttpExchange exchange) throws IOException {
        final Map<String, String> form = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
        final String[] account = accounts.get(form.get("email"));
        if (account == null || !account[1].equals(form.get("password"))) {
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><response><error><customer_not_found/>"
                    + "<message>Unknown email or wrong password</message></error></response>");
            return;
        }
        try (Connection db = devices()) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            final KeyPair keys = generator.generateKeyPair();
            final String token = UUID.randomUUID().toString();
            final PreparedStatement insert = db.prepareStatement("INSERT INTO devices(token, email, publicKey) VALUES(?, ?, ?)");
            insert.setString(1, token);
            insert.setString(2, account[0]);
            insert.setString(3, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
            insert.executeUpdate();
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><response><adp_token>" + token
                    + "</adp_token><device_private_key>" + Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded())
                    + "</device_private_key></response>");
        } catch (final Exception e) {
            reply(exchange, 500, "text/plain", e.toString());
        }
    }

    /**
     * @return the email of the account whose device signed this body, or null
     */
    private String verify(final HttpExchange exchange, final byte[] body) throws Exception {
        final String token = exchange.getRequestHeaders().getFirst("x-adp-token");
        final String signature = exchange.getRequestHeaders().getFirst("x-adp-signature");
        if (token == null || signature == null) {
            return null;
        }
        try (Connection db = devices()) {
            final PreparedStatement select = db.prepareStatement("SELECT email, publicKey FROM devices WHERE token = ?");
            select.setString(1, token);
            final ResultSet row = select.executeQuery();
            if (!row.next()) {
                return null;
            }
            final Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(row.getString("publicKey")))));
            verifier.update(body);
            return verifier.verify(Base64.getDecoder().decode(signature)) ? row.getString("email") : null;
        }
    }

    private void cloud(final HttpExchange exchange) throws IOException {
        final byte[] body = readBody(exchange);
        JSONObject result;
        int status = 200;
        try {
            final String email = verify(exchange, body);
            if (email == null) {
                status = 403;
                result = CloudStore.error("AccessDeniedException", "Unknown device token or bad signature");
            } else {
                final String[] account = accounts.get(email);
                final CloudStore store = new CloudStore(new File(dataDir, email), Long.parseLong(account[2]),
                        account[3], "https://localhost:" + port + "/tos/");
                result = store.call(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (final Exception e) {
            status = 500;
            result = CloudStore.error("InternalError", e.toString());
        }
        reply(exchange, status, "application/json", result.toString());
    }

    private void termsPage(final HttpExchange exchange) throws IOException {
        final String version = exchange.getRequestURI().getPath().replaceAll(".*/|\\.html$", "");
        if (!CloudStore.TERMS_VERSIONS.contains(version)) {
            reply(exchange, 404, "text/plain", "No terms of use " + version);
            return;
        }
        reply(exchange, 200, "text/html", "<html><body><h2>Terms of Use, version " + version + "</h2>"
                + "<p>Stand-in terms of use page.</p></body></html>");
    }
}
