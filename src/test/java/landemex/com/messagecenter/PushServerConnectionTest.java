/*
 * Tests a push connection thread against the stub server. The registration line must carry the
 * package, a serial and a 40-digit lowercase hex value. Notifications from the stub must be
 * broadcast as "tw.com.cloudoffice.PushFromMessageCenter" intents, with the JSON in the "data"
 * extra. A second test points the connection at a server whose certificate is not trusted and
 * expects it to wait before retrying, with no exception thrown on any thread.
 */
package landemex.com.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PushServerStub;

@RunWith(RobolectricTestRunner.class)
public class PushServerConnectionTest {

    private PushServerStub stub;

    @After
    public void tearDown() throws Exception {
        PushTestSupport.cleanUp(stub);
    }

    @Test
    public void registersWithTokenAndBroadcastsJsonNotifications() throws Exception {
        stub = PushTestSupport.startStub();
        Application app = RuntimeEnvironment.getApplication();
        Messenger service = PushTestSupport.bindService();
        PushTestSupport.register(service, PushTestSupport.request("com.example.a", "localhost", stub.getPort()));
        String line = PushTestSupport.receivedLine(stub, "registerApp com.example.a ");
        // The last field is 40 lowercase hex digits, the form of SHA-1 hex output, and \S+ accepts
        // any serial without spaces.
        assertTrue(line, line.matches("registerApp com\\.example\\.a \\S+ [0-9a-f]{40}"));

        // Each notify returns 1 because one connection registered com.example.a. Both lines go out
        // in order on the same socket, so the non-JSON one has been handled by the time the valid
        // one is broadcast.
        assertEquals(1, stub.notify("com.example.a", "not json"));
        assertEquals(1, stub.notify("com.example.a", "{\"title\":\"hello\"}"));
        List<Intent> pushes = new ArrayList<>();
        // The list is rebuilt on every poll because getBroadcastIntents returns every broadcast
        // sent so far, not only the new ones.
        PushTestSupport.await(() -> {
            pushes.clear();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("tw.com.cloudoffice.PushFromMessageCenter".equals(intent.getAction())) {
                    pushes.add(intent);
                }
            }
            return !pushes.isEmpty();
        });
        // Exactly one broadcast means the non-JSON payload produced none.
        assertEquals(1, pushes.size());
        // only the apps registered on this connection may read the push
        assertEquals("com.example.a", pushes.get(0).getPackage());
        assertEquals("{\"title\":\"hello\"}", pushes.get(0).getStringExtra("data"));
    }

    @Test
    public void failedHandshakeRetriesLaterWithoutACrash() throws Exception {
        // Built directly instead of through startStub, so the default socket factory does not
        // trust this certificate and the TLS handshake fails.
        stub = new PushServerStub(0); // its certificate is not trusted
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on background threads are collected here so the test can assert that none
        // occurred.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            PushTestSupport.register(PushTestSupport.bindService(), PushTestSupport.request("com.example.a", "localhost", stub.getPort()));
            PushServerConnection conn = MessageCenterService.mapAppConnection.get("com.example.a");
            // the connection waits to try again, or its threads crashed
            PushTestSupport.await(() -> !crashes.isEmpty() || conn.getState() == Thread.State.TIMED_WAITING);
            assertEquals(List.of(), crashes);
        } finally {
            // Restored so that later tests in the same JVM see the original handler.
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
