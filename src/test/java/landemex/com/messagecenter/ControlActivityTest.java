/*
 * Exercises the control screen against a local push server stub: two apps register through a bound
 * service Messenger, the screen's status text must list both, and its three buttons are then
 * clicked in order. The test checks that re-registration reaches the stub for both packages, that
 * disconnect empties the shared connection map and closes every socket on the stub, and that
 * connect starts the service again.
 */
package landemex.com.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Messenger;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PushServerStub;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    /**
     * Kept in a field so tearDown can close it and end the connections even when an assertion
     * fails partway.
     */
    private PushServerStub stub;

    @After
    public void tearDown() throws Exception {
        PushTestSupport.cleanUp(stub);
    }

    @Test
    public void launcherListsAppsAndItsButtonsWork() throws Exception {
        stub = PushTestSupport.startStub();
        Messenger service = PushTestSupport.bindService();
        PushTestSupport.register(service, PushTestSupport.request("com.example.a", "localhost", stub.getPort()));
        PushTestSupport.register(service, PushTestSupport.request("com.example.b", "localhost", stub.getPort()));
        // Waiting for the second app's line shows the connection is up; a line for com.example.a
        // arriving first is skipped by receivedLine.
        PushTestSupport.receivedLine(stub, "registerApp com.example.b ");
        // Stops only after one second with no new line, so the re-registration check below cannot
        // match these first registrations.
        while (stub.received.poll(1, TimeUnit.SECONDS) != null) {
            // let the registrations already queued reach the server
        }

        // setup() runs create, start and resume, so the status text is filled in before it is
        // read.
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        String status = ((TextView) activity.findViewById(R.id.text_status)).getText().toString();
        assertTrue(status, status.startsWith("Package name / server IP"));
        assertTrue(status, status.contains("com.example.a / localhost:" + stub.getPort() + "\n"));
        assertTrue(status, status.contains("com.example.b / localhost:" + stub.getPort() + "\n"));

        activity.findViewById(R.id.btn_send_reg_push).performClick();
        Set<String> again = new HashSet<>();
        // Adds the package field of each registerApp line until both apps are seen, so a repeat
        // for one app adds nothing to the set. For example, "registerApp com.example.b 7 abc"
        // splits to "com.example.b" at index 1. receivedLine fails after 10 s without a match.
        while (again.size() < 2) {
            again.add(PushTestSupport.receivedLine(stub, "registerApp ").split(" ")[1]);
        }
        assertEquals(Set.of("com.example.a", "com.example.b"), again);
        PushTestSupport.await(activity::isFinishing);

        activity.findViewById(R.id.btn_disconnect_all).performClick();
        // Checked right after the click with no wait, so the map must already be cleared when the
        // click handler returns.
        assertTrue(MessageCenterService.mapAppConnection.isEmpty());
        PushTestSupport.await(() -> stub.connectionCount() == 0);

        activity.findViewById(R.id.btn_connect_all).performClick();
        // Robolectric records the start request instead of running the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessageCenterService.class.getName(), started.getComponent().getClassName());
    }
}
