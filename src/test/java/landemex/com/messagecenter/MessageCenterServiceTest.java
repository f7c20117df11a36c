/*
 * Drives MessageCenterService through its bound Messenger. A registration carrying package, server
 * and port is answered, saved as JSON in shared preferences, and mapped to a PushServerConnection
 * in the static mapAppConnection. The tests check that two apps on one server share a single
 * connection object, that a request without a server leaves nothing behind, and that moving an app
 * to another port ends the old socket and registers on the new server.
 */
package landemex.com.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PushServerStub;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterServiceTest {

    private PushServerStub stub;
    private Messenger service;
    /**
     * The preferences file the service writes, read back here to see what it saved.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("MessageCenter", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh stub on a free port and a new binding. tearDown clears the static
        // mapAppConnection, which would otherwise carry connections into the next test.
        stub = PushTestSupport.startStub();
        service = PushTestSupport.bindService();
    }

    @After
    public void tearDown() throws Exception {
        PushTestSupport.cleanUp(stub);
    }

    @Test
    public void registrationIsRepliedSavedAndSharesTheConnection() throws Exception {
        Bundle reply = PushTestSupport.register(service, PushTestSupport.request("com.example.a", "localhost", stub.getPort()));
        assertEquals("succeeded", reply.getString("status"));
        // Only a substring is checked, so the field order and entry order in the stored JSON do
        // not matter.
        assertTrue(prefs.getString("push_servers", "").contains("\"appId\":\"com.example.a\""));

        PushTestSupport.register(service, PushTestSupport.request("com.example.b", "localhost", stub.getPort()));
        // assertSame compares identity, so two separate connections to the same host and port
        // would fail.
        assertSame(MessageCenterService.mapAppConnection.get("com.example.a"),
                MessageCenterService.mapAppConnection.get("com.example.b"));
        assertTrue(prefs.getString("push_servers", "").contains("\"appId\":\"com.example.b\""));
    }

    @Test
    public void registrationWithoutServerIsIgnored() throws Exception {
        Bundle request = new Bundle();
        request.putString("package", "com.example.a");
        // null means register() got no MSG_REGISTER_PUSH_RESULT reply at all.
        assertNull(PushTestSupport.register(service, request));
        assertFalse(prefs.contains("push_servers"));
        assertTrue(MessageCenterService.mapAppConnection.isEmpty());
    }

    @Test
    public void changedServerMovesTheAppAndEndsTheOldConnection() throws Exception {
        // Port 0 gives a second stub on another free port. It is closed in finally because cleanUp
        // only closes the field stub.
        PushServerStub other = new PushServerStub(0);
        try {
            PushTestSupport.register(service, PushTestSupport.request("com.example.a", "localhost", stub.getPort()));
            // Waiting for this line makes sure the first connection is live before the app moves.
            PushTestSupport.receivedLine(stub, "registerApp com.example.a ");

            PushTestSupport.register(service, PushTestSupport.request("com.example.a", "localhost", other.getPort()));
            // The old server's only connection must drop, because com.example.a was the only app
            // registered on it.
            PushTestSupport.await(() -> stub.connectionCount() == 0);
            PushTestSupport.receivedLine(other, "registerApp com.example.a ");
            assertEquals(other.getPort(), MessageCenterService.mapAppConnection.get("com.example.a").getPort());
        } finally {
            other.close();
        }
    }
}
