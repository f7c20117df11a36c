package landemex.com.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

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
        List<String> delivered = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delivered.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("tw.com.cloudoffice.PushFromMessageCenter"));

        Messenger service = PushTestSupport.bindService();
        PushTestSupport.register(service, PushTestSupport.request("com.example.a", "localhost", stub.getPort()));
        String line = PushTestSupport.receivedLine(stub, "registerApp com.example.a ");
        assertTrue(line, line.matches("registerApp com\\.example\\.a \\S+ [0-9a-f]{40}"));

        assertEquals(1, stub.notify("com.example.a", "not json"));
        assertEquals(1, stub.notify("com.example.a", "{\"title\":\"hello\"}"));
        PushTestSupport.await(() -> !delivered.isEmpty());
        assertEquals(List.of("{\"title\":\"hello\"}"), delivered);
    }
}
