/*
 * End-to-end tests of the device client library: each signed-in test first links a new device to
 * get a token and private key, then works on the drive through CloudDriveHttpClient. The main test
 * creates a fresh folder, uploads a multi-block file, lists it, looks it up by path and by id,
 * downloads it, and checks both conflict modes. Other tests check how failures surface: a wrong
 * password, a missing path, an unknown token (403), and a 204 reply from a local throwaway
 * HttpServer. The last two check URL encoding of "=" in query values and use the three low-level
 * HTTP clients directly against the HTTPS server at STANDIN.
 */
package com.amazon.clouddrive.device.client.http;

import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.account.auth.DeviceMasterAuthClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.config.PropertyConfiguration;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;
import com.amazon.clouddrive.device.net.AbstractHttpClient;
import com.amazon.clouddrive.device.net.HttpRequestBuilder;
import com.amazon.clouddrive.device.net.JsonHttpClient;
import com.amazon.clouddrive.device.net.SimpleHttpClient;
import com.amazon.clouddrive.device.net.XmlHttpClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/**
 * The device library against the running stand-in server (see README).
 */
public class CloudDriveHttpClientTest {
    /**
     * Only httpClientsReadOneReply builds URLs from this; the other tests go through the client
     * classes.
     */
    private static final String STANDIN = "https://localhost:9443";

    @BeforeClass
    public static void configure() {
        // Runs once before any test in the class, so every test sees an initialized
        // PropertyConfiguration.
        PropertyConfiguration.initialize();
    }

    /**
     * Account, device type, serial and device name are fixed, so the tests can vary only the
     * password: right, wrong or empty.
     */
    private static Credentials credentials(final String password) {
        return new AccountCredentials("test.user@example.com", password, "A1B2C3", "001122334455", "Test device");
    }

    /**
     * Links a new device on each call, so tests never share a token; the two asserts make a bad
     * sign-in fail here rather than in a later drive call.
     */
    private static CloudDriveHttpClient signedIn() throws Exception {
        final AuthClient.AuthTokenObject token = DeviceMasterAuthClient.getInstance().linkDevice(
                credentials("PASSWORD_PLACEHOLDER"));
        Assert.assertNotNull(token.mDeviceToken);
        Assert.assertNotNull(token.mPrivateKey);
        // The client is given the linked token together with credentials for the same account and
        // device, with the password left empty.
        return new CloudDriveHttpClient(credentials(""), token);
    }

    @Test(expected = AuthClient.AuthenticationFailedException.class)
    public void linkDeviceWithWrongPasswordFails() throws Exception {
        // Passes only if linkDevice throws AuthenticationFailedException; a normal return or any
        // other exception fails the test.
        DeviceMasterAuthClient.getInstance().linkDevice(credentials("wrong"));
    }

    @Test
    public void uploadListLookUpAndDownload() throws Exception {
        final CloudDriveHttpClient client = signedIn();
        // A random folder name keeps repeated runs against the same drive from seeing files left
        // by earlier runs.
        final String folder = "/test-" + UUID.randomUUID();
        // substring(1) drops the leading slash, so "/test-<uuid>" is created as the name
        // "test-<uuid>" under the parent "/".
        client.createFolderByPath("", "/", folder.substring(1), new SimpleMonitor());

        // Three full blocks plus 17 bytes force the upload into four blocks with a short last one:
        // for a block size B the blocks are B, B, B and 17.
        final byte[] content = new byte[3 * CloudDriveHttpClient.getBlockSize() + 17];
        new Random().nextBytes(content);
        final File file = File.createTempFile("upload", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        final SimpleMonitor monitor = new SimpleMonitor();
        client.uploadFileByPath("", folder, "data.bin", file, ConflictResolution.RENAME, monitor);
        // The monitor must count each byte exactly once across all blocks for this to hold.
        Assert.assertEquals(content.length, monitor.getBytesTransferred());

        // The folder is new and holds only this file, so with the status=AVAILABLE filter exactly
        // one entry is expected.
        final List<ObjectInfo> listed = client.listByPath("", folder, "keyName", null, 0L,
                Collections.<String>emptySet(), false, "status=AVAILABLE", new SimpleMonitor());
        Assert.assertEquals(1, listed.size());
        Assert.assertEquals("data.bin", listed.get(0).getName());
        final ObjectInfo byPath = client.getInfoByPath("", folder + "/data.bin", null, new SimpleMonitor());
        // Fetching by the id that the path lookup returned checks that both lookups resolve to the
        // same object.
        final ObjectInfo byId = client.getInfoById("", byPath.getObjectId(), null, new SimpleMonitor());
        Assert.assertEquals(folder + "/data.bin", byId.getPath());
        Assert.assertEquals(content.length, byId.getSize());

        final ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        client.downloadFileById("", byId.getObjectId(), downloaded, new SimpleMonitor());
        // A byte-for-byte match shows that the blocks were joined in order and the short last
        // block was not padded.
        Assert.assertArrayEquals(content, downloaded.toByteArray());

        // The same name under RENAME must keep the first file and store the new one as "data
        // (2).bin".
        client.uploadFileByPath("", folder, "data.bin", file, ConflictResolution.RENAME, new SimpleMonitor());
        Assert.assertEquals(content.length, client.getInfoByPath("", folder + "/data (2).bin", null,
                new SimpleMonitor()).getSize());
        try {
            // Under NONE the taken name must raise ObjectAlreadyExistsException; Assert.fail is
            // reached only if the upload returns normally.
            client.uploadFileByPath("", folder, "data.bin", file, ConflictResolution.NONE, new SimpleMonitor());
            Assert.fail("The name is taken");
        } catch (final ObjectAlreadyExistsException e) {
            // expected
        }
    }

    @Test(expected = MetadataNotFoundException.class)
    public void missingPathIsNotFound() throws Exception {
        signedIn().getInfoByPath("", "/no/such/object", null, new SimpleMonitor());
    }

    @Test
    public void badTokenIsRefused() throws Exception {
        final CloudDriveHttpClient client = signedIn();
        // Keeps the real private key but swaps in a token the server never issued, so the call is
        // refused with 403.
        client.setAuthTokenObject(new AuthClient.AuthTokenObject("unknown-token",
                client.getAuthTokenObject().mPrivateKey));
        try {
            client.getUserStorage("", new SimpleMonitor());
            Assert.fail("The token is unknown");
        } catch (final AbstractHttpClient.UnexpectedHttpStatusException e) {
            Assert.assertEquals(403, e.getHttpStatus());
        }
    }

    /**
     * A reply with no content (204) has no entity; it is reported by its status like any other
     * error status (see badTokenIsRefused).
     */
    @Test
    public void aReplyWithoutContentIsReportedByItsStatus() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the port is read back
        // when the URL is built.
        final HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                // A length of -1 tells HttpServer that the reply has no body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        noContent.start();
        try {
            new JsonHttpClient().execute(new URI("http://127.0.0.1:" + noContent.getAddress().getPort() + "/"));
            Assert.fail("No content");
        } catch (final AbstractHttpClient.UnexpectedHttpStatusException e) {
            Assert.assertEquals(204, e.getHttpStatus());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            noContent.stop(0);
        }
    }

    /**
     * A query value with "=" in it, such as a padded token, is sent whole.
     */
    @Test
    public void queryValuesKeepTheirEqualsSigns() throws Exception {
        // Only the "=" inside the value is escaped; the one between key and value stays, so
        // "token=YWI==" becomes "token=YWI%3D%3D".
        Assert.assertEquals("https://localhost/tos?token=YWI%3D%3D", AbstractHttpClient.createRequestUrl(
                HttpRequestBuilder.fromUri(new URI("https://localhost/tos?token=YWI=="))).toString());
    }

    @Test
    public void httpClientsReadOneReply() throws Exception {
        // The stand-in refuses an unsigned request (403), which getJson answers with null.
        Assert.assertNull(JsonHttpClient.getJson(new URI(STANDIN + "/cdws")));

        final SimpleHttpClient simple = new SimpleHttpClient();
        simple.execute(new URI(STANDIN + "/tos/1.0.html"));
        Assert.assertTrue(simple.getResult().contains("version 1.0"));

        final XmlHttpClient xml = new XmlHttpClient();
        // An email the server does not know gets an error reply in XML.
        xml.execute(HttpRequestBuilder.fromUri(new URI(STANDIN + "/ap/register"))
                .setBody("email=nobody%40example.com&password=x"));
        final XmlPullParser parser = xml.getResult();
        // Steps over everything before the first start tag named "error".
        while (parser.next() != XmlPullParser.START_TAG || !"error".equals(parser.getName())) {
            // skip to the error element
        }
        // The first child of the error element carries the error code as its tag name.
        parser.nextTag();
        Assert.assertEquals("customer_not_found", parser.getName());
        xml.close();
    }
}
