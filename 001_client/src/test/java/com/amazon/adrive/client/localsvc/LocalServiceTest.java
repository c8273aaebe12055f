package com.amazon.adrive.client.localsvc;

import static com.amazon.adrive.client.testutils.LocalService.get;
import static com.amazon.adrive.client.testutils.LocalService.transfer;
import static com.amazon.adrive.client.testutils.LocalService.waitFor;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.LoginForm;
import com.amazon.adrive.client.auth.LoginFormMock;
import com.amazon.adrive.client.gui.JTourFrame;
import com.amazon.adrive.client.gui.platforms.mac.MacOSOperation;
import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.testutils.LocalService;
import com.amazon.adrive.client.testutils.UnitTestUtility;
import com.amazon.adrive.client.worker.PostmanWorker;
import com.amazon.adrive.client.worker.ServletWorker;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local service as AWingLocalService.main starts it, signed in as the stand-in's test account.
 */
public class LocalServiceTest {
    /**
     * The reply the service gives to a request it can't parse or route, taken from the enum's
     * toString so it matches get's trimmed reply.
     */
    private static final String ERROR = ServletWorker.ErrorRequest.UN_FORMATTED_REQUEST.toString();
    /**
     * Download folder returned by LocalService.start, which /query?action=dldir must report back.
     */
    private static String saveTo;

    /**
     * Runs once for the class; the service thread is a daemon that stays up across all tests, so
     * no test starts it again.
     */
    @BeforeClass
    public static void startService() throws Exception {
        saveTo = LocalService.start("test.user@example.com");
    }

    @Test
    public void firstSignInShowsTheTour() throws Exception {
        // The tour frame appears asynchronously after the first sign-in, so it is polled; waitFor
        // checks every 100 ms and fails with "Timed out" after 30 s.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JTourFrame.getInstance().isShowing();
            }
        });
        // The default of true means this passes only if the service has written false, and
        // LocalService.start removed the preference node before the service ran.
        Assert.assertFalse(Preferences.userNodeForPackage(AWingLocalService.class).getBoolean("first_time_run", true));
    }

    @Test
    public void queriesAnswer() throws Exception {
        // With a callback parameter the reply is wrapped as JSONP, cb(...); without one, as in
        // LocalService.start, alive answers {}.
        Assert.assertEquals("cb(\"0.03.28.0\");", get("/query", "action", "alive", "callback", "cb"));
        Assert.assertEquals("logged_in", get("/query", "action", "loginstate"));
        Assert.assertEquals("idle", get("/query", "action", "transferstatus"));
        Assert.assertEquals(saveTo, get("/query", "action", "dldir"));
        // The taskid is a colon-separated list, and the reply holds one TaskInfo per id, so "all",
        // the third id, is the entry at index 2.
        List<TaskInfo> progress = TaskInfo.jsonString2List(get("/query", "action", "progress", "taskid",
                "upload:download:all"));
        Assert.assertEquals(3, progress.size());
        Assert.assertEquals("all", progress.get(2).getTaskId());
        // totalSpace is beyond the int range, hence the long literal and getLong.
        Assert.assertEquals(10737418240L, new JSONObject(get("/query", "action", "storage")).getLong("totalSpace"));
        // A missing action and an unknown action both get the error text in a normal reply; an
        // HTTP error status would make get throw.
        Assert.assertEquals(ERROR, get("/query"));
        Assert.assertEquals(ERROR, get("/query", "action", "nonsense"));
    }

    /**
     * Signed in with no transfers: idle, with the storage in use; after an upload: completed;
     * signed out: signed out.
     */
    @Test
    public void tooltipFollowsTheSignInAndTheTransfers() throws Exception {
        JSONObject tooltip = new JSONObject(get("/query", "action", "tooltip"));
        Assert.assertEquals("Idle", tooltip.getString("state"));
        // The msg is also passed as the assertion message, so a failure shows the actual text.
        Assert.assertTrue(tooltip.getString("msg"), tooltip.getString("msg").endsWith("% of 10GB in use"));

        File file = new File(UnitTestUtility.getUnitTestFolder(), "tooltip.txt");
        Files.write(file.toPath(), "tip".getBytes(StandardCharsets.UTF_8));
        // transfer returns only after the upload task is queued and every transfer has ended, so
        // the next tooltip read already reflects the finished upload.
        transfer("action", "upload", "localpath", "[\"" + file.getPath() + "\"]");
        tooltip = new JSONObject(get("/query", "action", "tooltip"));
        Assert.assertEquals("Completed", tooltip.getString("state"));
        Assert.assertTrue(tooltip.getString("msg"), tooltip.getString("msg").contains("Uploaded 1 files"));

        // Signs out through the manager directly rather than /control; the tooltip must switch to
        // Offline at once, without polling.
        AuthorizationManager.getInstance().logOut();
        tooltip = new JSONObject(get("/query", "action", "tooltip"));
        Assert.assertEquals("Offline", tooltip.getString("state"));
        Assert.assertEquals("Cloud Drive - Signed Out", tooltip.getString("msg"));
        // Signs back in so the remaining tests on the shared service still see logged_in.
        AuthorizationManager.getInstance().logIn();
    }

    /**
     * A request with no token or an unknown one is refused and runs no worker. The native token
     * (the OS user name) and, while signed in, the root object id (the browser page's) are known.
     */
    @Test
    public void requestsWithoutAKnownTokenAreRefused() throws Exception {
        // No token, then an unknown one, both get 403; the loginstate check that follows shows the
        // logout action was not carried out.
        Assert.assertEquals(403, status("/control?action=logout"));
        Assert.assertEquals(403, status("/control?action=logout&token=somebody"));
        Assert.assertEquals("logged_in", get("/query", "action", "loginstate"));
        // The root object id is URL-encoded because it goes in raw as a query value; a 200 shows
        // it is accepted in place of the native token.
        Assert.assertEquals(200, status("/query?action=loginstate&token="
                + URLEncoder.encode(AuthorizationManager.getInstance().getRootObjectId(), "UTF-8")));
    }

    /**
     * Returns only the status code; getResponseCode does not throw on a 403 the way getInputStream
     * in LocalService.get does, so refusals can be checked.
     */
    private static int status(String pathAndQuery) throws Exception {
        return ((HttpURLConnection) new URL("http://127.0.0.1:9333" + pathAndQuery).openConnection()).getResponseCode();
    }

    @Test
    public void otherPathsGetTheErrorText() throws Exception {
        // An unknown path still gets a readable reply body carrying the error text, since get
        // would throw on an HTTP error status.
        Assert.assertEquals(ERROR, get("/anything/else"));
    }

    @Test
    public void pollDeliversMessagesOrTimesOut() throws Exception {
        // Emptying the message queue first makes the next poll wait; with nothing to deliver it
        // answers a TIME_OUT message after at least 5 s, as the elapsed-time check shows.
        PostmanWorker.getInstance().clearMessages();
        long start = System.currentTimeMillis();
        Assert.assertEquals(new Message(Message.Type.TIME_OUT, Message.State.NORMAL).toJsonString(), get("/poll"));
        Assert.assertTrue(System.currentTimeMillis() - start >= 5000);
        Message completed = new Message(Message.Type.UPLOAD, Message.State.COMPLETED);
        // A queued message is handed to the next poll as the same JSON that Message itself
        // produces.
        PostmanWorker.getInstance().sendMessage(completed);
        Assert.assertEquals(completed.toJsonString(), get("/poll"));
    }

    @Test
    public void webSocketAnswers() throws Exception {
        // The Jetty client factory must be started before it opens a connection and is stopped at
        // the end.
        WebSocketClientFactory factory = new WebSocketClientFactory();
        factory.start();
        // onMessage runs on a client thread, so replies reach the test thread through a blocking
        // queue, each read with a 10 s timeout.
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        WebSocket.Connection connection = factory.newWebSocketClient().open(new URI("ws://127.0.0.1:9333/testws"),
                new WebSocket.OnTextMessage() {
                    @Override
                    public void onMessage(String data) {
                        received.add(data);
                    }

                    @Override
                    public void onOpen(Connection opened) {
                    }

                    @Override
                    public void onClose(int closeCode, String message) {
                    }
                }).get(10, TimeUnit.SECONDS);
        // A plain Ping text gets Pong; JSON messages are routed by their action field.
        connection.sendMessage("Ping");
        Assert.assertEquals("Pong", received.poll(10, TimeUnit.SECONDS));
        connection.sendMessage("{\"action\":\"downloadSelection\"}");
        // downloadSelection makes the service ask the page for a destination with a showPicker
        // message.
        Assert.assertEquals("showPicker", new JSONObject(received.poll(10, TimeUnit.SECONDS)).getString("action"));
        // The page's answer sets MacOSOperation.destinationFolder asynchronously, so the static
        // field is polled until it holds the picked path.
        connection.sendMessage("{\"action\":\"showPickerResponse\",\"data\":{\"destinationFolder\":\"/picked\"}}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "/picked".equals(MacOSOperation.destinationFolder);
            }
        });
        factory.stop();
    }

    /**
     * A restart is a sign-in from the logged-out state: the kept token pair signs in without the
     * form, until a logout clears it.
     */
    @Test
    public void keptTokenSignsInWithoutTheFormUntilLogout() throws Exception {
        AuthorizationManager manager = AuthorizationManager.getInstance();
        // The state field is private, so reflection sets LOGGED_OUT without calling logOut, which
        // would clear the kept token pair; this mimics a restart that still has the pair.
        Field state = AuthorizationManager.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(manager, AuthorizationManager.State.LOGGED_OUT);
        // With cancellation on, any attempt to show the form throws LoginCancelledException, so a
        // successful logIn proves the kept pair was used.
        LoginFormMock.setLoginCancellation(true);
        manager.logIn();
        Assert.assertEquals(AuthorizationManager.State.LOGGED_IN, manager.getState());

        // logOut clears the kept pair, so the next logIn needs the form, which the mock cancels,
        // leaving the service logged_out.
        manager.logOut();
        try {
            manager.logIn();
            Assert.fail("The form is asked after a logout");
        } catch (LoginForm.LoginCancelledException e) {
            Assert.assertEquals("logged_out", get("/query", "action", "loginstate"));
        }
        // Turns cancellation off and signs in through the form again, restoring the signed-in
        // state the other tests in the class rely on.
        LoginFormMock.setLoginCancellation(false);
        manager.logIn();
    }
}
