package landemex.com.messagecenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import stubs.PushServerStub;

/** Test helpers: trust the stand-in's certificate, register as a client app does, wait, clean up. */
class PushTestSupport {

    private static SSLSocketFactory savedFactory;

    /** Trusts the stand-in's certificate and starts the stand-in on a free port. */
    static PushServerStub startStub() throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(PushServerStub.KEYSTORE)) {
            p12.load(in, PushServerStub.PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("push-stub", p12.getCertificate("push-stub"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return new PushServerStub(0);
    }

    /** Ends the connections that a test started, closes the stand-ins and restores the default socket factory. */
    static void cleanUp(PushServerStub... stubs) throws Exception {
        while (!MessageCenterService.mapAppConnection.isEmpty()) {
            List<PushServerConnection> conns = new ArrayList<>(MessageCenterService.mapAppConnection.values());
            MessageCenterService.mapAppConnection.clear();
            for (PushServerConnection c : conns) {
                c.interrupt();
                c.join(5000);
            }
        }
        for (PushServerStub stub : stubs) {
            if (stub != null) {
                stub.close();
            }
        }
        if (savedFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        }
    }

    /** Binds MessageCenterService as a client app does. */
    static Messenger bindService() {
        return new Messenger(Robolectric.buildService(MessageCenterService.class).create().get().onBind(new Intent()));
    }

    /** Sends MSG_REGISTER_PUSH_SERVER as a bound client app does; returns the reply's Bundle, or null. */
    static Bundle register(Messenger service, Bundle request) throws Exception {
        List<Bundle> replies = new ArrayList<>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MessageCenterService.MSG_REGISTER_PUSH_RESULT) {
                    replies.add(msg.getData());
                }
            }
        });
        Message msg = Message.obtain(null, MessageCenterService.MSG_REGISTER_PUSH_SERVER);
        msg.setData(request);
        msg.replyTo = replyTo;
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
        return replies.isEmpty() ? null : replies.get(0);
    }

    static Bundle request(String packageName, String server, int port) {
        Bundle b = new Bundle();
        b.putString("package", packageName);
        b.putString("server", server);
        b.putInt("port", port);
        return b;
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next line the stand-in received that starts with the prefix, or fails after 10 s. */
    static String receivedLine(PushServerStub stub, String prefix) throws InterruptedException {
        String line;
        while ((line = stub.received.poll(10, TimeUnit.SECONDS)) != null) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("the push server received no line starting with " + prefix);
    }
}
