/*
 * Runs ValsarexApi against a local GameServer under Robolectric. A request signed with the
 * project's matching key gets its reply fields; a wrong or empty key gets error code 2 with "Bad
 * signature" and is not recorded. A refused connection or a non-200 reply fails with error code 0.
 * Each test starts a fresh server with project p1 and one user, and some tests reuse one client to
 * show that the error fields are reset on each request.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // library code: no need for the app's own Application
public class ValsarexApiTest {
    private GameServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // The constructor gets 0, and the real port is read with getPort() only after start, so
        // url is built once the server is running.
        server = new GameServer(0);
        server.addProject("p1", "x1");
        // The non-ASCII session text and the '%' in the action text check that values come back
        // unchanged after encoding both ways.
        server.addUser("сеанс 1", "42");
        server.setAction("p1", "Скидка 50%.", "http://127.0.0.1/sale");
        server.start();
        url = "http://127.0.0.1:" + server.getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ValsarexApi actionCheck(String project, String secret) {
        ValsarexApi api = new ValsarexApi(RuntimeEnvironment.getApplication());
        api.configure(url, project, secret);
        api.setAction("action");
        api.addParam("session", "сеанс 1");
        api.addParam("action_check", "1");
        api.sendRequest();
        return api;
    }

    @Test
    public void signedRequestIsAnswered() {
        ValsarexApi api = actionCheck("p1", "x1");
        assertTrue(api.success);
        assertEquals(0, api.errorCode);
        assertEquals("42", api.getResponseValue("uid"));
        assertEquals("Скидка 50%.", api.getResponseValue("action_text"));
        assertEquals("сеанс 1", server.received("p1", "action").get(0).get("session"));
    }

    @Test
    public void wronglySignedOrUnsignedRequestGetsErrorCode() {
        for (String secret : new String[] {"wrong", ""}) {
            ValsarexApi api = actionCheck("p1", secret);
            assertFalse(api.success);
            assertEquals(2, api.errorCode);
            assertEquals("Bad signature", api.errorMessage);
        }
        assertTrue(server.received("p1", "action").isEmpty());
        // the same client's next request that can't connect reports no server error of its own
        ValsarexApi api = actionCheck("p1", "wrong");
        // Nothing is expected to listen on port 1, so this request cannot connect; its errorCode 0
        // and empty message show that the earlier 2 and "Bad signature" were cleared.
        api.configure("http://127.0.0.1:1/", "p1", "x1");
        api.setAction("action");
        api.sendRequest();
        assertFalse(api.success);
        assertEquals(0, api.errorCode);
        assertEquals("", api.errorMessage);
    }

    @Test
    public void non200ReplyIsFailure() {
        ValsarexApi api = actionCheck("p1", "x1");
        assertTrue(api.success);
        api.configure(url, "", "x1");   // no project in the path: the server answers 404
        api.setAction("action");
        api.sendRequest();
        assertFalse(api.success);
        assertEquals(0, api.errorCode);
        // The flag is cleared after a failed request as well.
        assertFalse(api.requestInProgress);
    }
}
