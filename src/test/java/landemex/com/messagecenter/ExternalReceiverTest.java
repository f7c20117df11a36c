/*
 * Checks how the app reacts to system broadcasts under Robolectric: boot and connectivity changes
 * start or stop MessageCenterService, and a destroyed service is started again. The boot case also
 * runs the started service against a stub server, to show that it re-registers the apps saved
 * under "push_servers" in the "MessageCenter" preferences.
 */
package landemex.com.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PushServerStub;

@RunWith(RobolectricTestRunner.class)
public class ExternalReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PushServerStub stub;

    @After
    public void tearDown() throws Exception {
        PushTestSupport.cleanUp(stub);
    }

    /**
     * Broadcasts are delivered on the main looper, so it must be idled before the started-service
     * queue is read. If nothing was started, getNextStartedService gives null and the next line
     * throws.
     */
    private Intent broadcastAndGetStartedService(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessageCenterService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void bootStartsServiceThatRestoresSavedRegistrations() throws Exception {
        stub = PushTestSupport.startStub();
        // commit() writes synchronously, so the saved JSON array, which points at the stub's free
        // port, is in place before the service is created.
        app.getSharedPreferences("MessageCenter", Context.MODE_PRIVATE).edit().putString("push_servers",
                "[{\"appId\":\"com.example.a\",\"server\":\"localhost\",\"port\":" + stub.getPort() + "}]").commit();
        Intent started = broadcastAndGetStartedService(Intent.ACTION_BOOT_COMPLETED);
        // The broadcast only shows that a start was requested, so the service is built from that
        // intent and run here with no flags and start id 1.
        Robolectric.buildService(MessageCenterService.class, started).create().startCommand(0, 1);
        // Passes only if the restored entry led to a registerApp line at the stub.
        PushTestSupport.receivedLine(stub, "registerApp com.example.a ");
    }

    @Test
    public void networkChangeStartsOrStopsService() {
        broadcastAndGetStartedService(ConnectivityManager.CONNECTIVITY_ACTION);

        // A null active network means no connectivity, and the same broadcast must now stop the
        // service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStoppedService().getComponent().getClassName()
                .equals(MessageCenterService.class.getName()));
    }

    @Test
    public void destroyedServiceIsStartedAgain() {
        // destroy() runs the service's teardown, and a new start request is expected to follow it.
        Robolectric.buildService(MessageCenterService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessageCenterService.class.getName(), started.getComponent().getClassName());
    }
}
