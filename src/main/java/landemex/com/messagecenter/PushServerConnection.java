/*
 * One thread per push server keeps a TLS socket open and retries ten seconds after each drop until
 * it is interrupted. For each connection it starts a writer that drains a shared bounded queue
 * onto the socket. It also starts a reader that decodes pushed lines and broadcasts JSON payloads
 * to the apps mapped to this connection, and a heartbeat that queues a ping every ten seconds.
 * When the writer fails or the reader hits an I/O error, that worker interrupts the other two; run
 * joins all three, closes the socket and loops. registerApp feeds the same queue, so lines queued
 * while disconnected are sent once a writer starts.
 */
package landemex.com.messagecenter;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import landemex.com.messagecenter.Utils.SHA1;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServerConnection extends Thread {

    public static final int NOTIFICATION_ID = 1;

    int port;
    String server;
    SSLSocket socket = null;
    BufferedReader s_in = null;
    Thread readThread, writeThread, hbThread;
    MessageCenterService service;
    /**
     * One queue serves every writer this object starts, across reconnects, as well as registerApp.
     * Its capacity is 100, so put blocks callers once 100 lines are waiting.
     */
    private ArrayBlockingQueue<String> outQueue = new ArrayBlockingQueue<>(100);
    /**
     * Counts pings queued over the object's whole life and is not reset on reconnect.
     */
    Integer pingPongCount = 0;

    // constructor
    public PushServerConnection(MessageCenterService srv, String server, int port) {
        this.service = srv;
        this.server = server;
        this.port = port;
    }

    @Override
    public void run() {
        // start threads
        Log.d("MessageCenter", "new connection to " + this.server + ":" + this.port);
        // Each pass connects, runs the three workers until all have ended, closes the socket, then
        // waits ten seconds. A failed connect goes straight to the wait.
        while (true) {
            socket = connect();
            if (socket != null) {
                // After a connect, the service replays every saved registration, queueing lines on
                // each mapped connection including this one, so the server learns its apps again
                // after each reconnect.
                service.registerAllApp();
                writeThread = new WriteThread(outQueue);
                writeThread.start();

                readThread = new ReadThread();
                readThread.start();

                hbThread = new HbThread(outQueue);
                hbThread.start();

                // Waits for all three workers. An interrupt of this thread while it waits, as sent
                // by the control screen or the service, closes the socket and leaves the loop for
                // good.
                try {
                    writeThread.join();
                    readThread.join();
                    hbThread.join();
                    Disconnect();
                } catch (InterruptedException ex) {
                    Log.d("MessageCenter", "PushServerConnection is interrupted");
                    ex.printStackTrace();
                    Disconnect();
                    break;
                }
            }
            try {
                // The pause also follows a clean disconnect, and an interrupt during it ends the
                // thread.
                Thread.sleep(10000);
                Log.d("MessageCenter", "PushServerConnection reconnect to " + this.server + ":" + this.port);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                break;
            }
        }
    }

    private SSLSocket connect() {
        // Uses the platform's default TLS factory. A plain SSLSocket does not check host names
        // itself, so the default HostnameVerifier is applied after the handshake.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        TRACE("Creating a SSL Socket For " + this.server + " on port " + this.port);

        try {
            socket = (SSLSocket) factory.createSocket(server, port);
        } catch (UnknownHostException e2) {
            TRACE("factory.createSocket >> UnknownHostException");
            return null;
        } catch (IOException e2) {
            TRACE("factory.createSocket >> IOException");
            return null;
        }

        try {
            // start the SSL handshake
            if (socket.isConnected()) {
                // Forcing the handshake here makes certificate failures surface as an IOException
                // now rather than on the first read or write.
                socket.startHandshake();
                HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
                if (!verifier.verify(server, socket.getSession())) {
                    TRACE("socket.startHandshake >> host name mismatch");
                    Disconnect();
                    return null;
                }
            }
        } catch (IOException e2) {
            TRACE("socket.startHandshake >> IOException");
            Disconnect();
            return null;
        }

        return socket;
    }


    public class WriteThread extends Thread {

        ArrayBlockingQueue<String> queue;

        public WriteThread(ArrayBlockingQueue<String> msgQueue) {
            this.queue = msgQueue;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // take blocks until a line is queued. Lines already end in a newline and are
                    // written as bytes in the platform's default charset.
                    String msg = queue.take();
                    // registration messages carry the device token, keep it out of the log
                    Log.d("APP", "Send: " + (msg.startsWith("registerApp ") ? "registerApp" : msg));
                    socket.getOutputStream().write(msg.getBytes());
                }
            } catch (InterruptedException ex) {
                Log.e("MessageCenter", "writeThread is interrupted. " + ex.toString());
                readThread.interrupt();
                hbThread.interrupt();
            } catch (IOException e1) {
                Log.e("MessageCenter", "socket.getOutputStream().write >> IOException:" + e1.toString());
                readThread.interrupt();
                hbThread.interrupt();
            }
        }
    }

    public class ReadThread extends Thread {

        @Override
        public void run() {

            try {
                s_in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
                hbThread.interrupt();
                writeThread.interrupt();
                return;
            }

            String str = null;
            try {
                // readLine returns null once the server closes the stream, which ends this thread.
                while ((str = s_in.readLine()) != null) {

                    Log.d("APP", server + " Recv: " + str);
                    // Replies to registration and to pings carry no payload and are skipped.
                    if ("registerApp ok".equals(str) || "pong".equals(str))
                        continue;

                    // Any other line is treated as a notification: the "notification " prefix is
                    // removed, the rest is Base64-decoded, and only text that parses as JSON is
                    // broadcast. For example, "notification eyJhIjoxfQ==" decodes to {"a":1}.
                    str = new String(Base64.decodeBase64(str.replace("notification ", "").replace("\n", "").getBytes()));

                    if (isJSONValid(str)) {
                        sendToApp(str);
                    }
                }
            } catch (IOException e) {
                Log.e("APP", "RecvThread IOException. " + e.toString());
                e.printStackTrace();

                hbThread.interrupt();
                writeThread.interrupt();
            }
        }
    }

    /**
     * Builds one line made of registerApp, the package name, the device serial and SHA1.ENCODE of
     * the serial plus a fixed suffix. The line is only queued, and put blocks while the queue is
     * full; an interrupt during that wait drops the line.
     */
    public void registerApp(String packageName) {
        try {
            String s = "registerApp " + packageName + " " + Build.SERIAL + " " + SHA1.ENCODE(Build.SERIAL + "SALT_PLACEHOLDER") + "\n";
            Log.e("APP", "registerApp: " + packageName);
            outQueue.put(s);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the socket also makes reads and writes blocked on it fail with an IOException.
     */
    public void Disconnect() {
        try {
            TRACE("closing socket");
            socket.close();
            TRACE("socket closed");
        } catch (IOException e2) {
            TRACE("socket.close >> IOException");
        }
    }

    /**
     * Writes straight to the socket on the calling thread, bypassing the queue and the writer. On
     * an I/O error it calls connect, which replaces the socket field.
     */
    public void Send(String msg) {
        TRACE("sending packet = " + msg);
        try {
            socket.getOutputStream().write(msg.getBytes());
            TRACE("sending packet succeeded");
        } catch (IOException e1) {
            TRACE("socket.getOutputStream().write >> IOException:" + e1.toString());
            TRACE("try to reconnect");
            connect();
        }
    }

    /**
     * Each broadcast uses a fixed action, is limited to one target package and includes stopped
     * packages, so apps that have not been launched can still receive it.
     */
    public void sendToApp(String msg) {

        // hand the push only to the apps registered on this connection
        for (Map.Entry<String, PushServerConnection> e : MessageCenterService.mapAppConnection.entrySet()) {
            if (e.getValue() != this) {
                continue;
            }
            Intent intent = new Intent();
            intent.setAction("tw.com.cloudoffice.PushFromMessageCenter");
            intent.setPackage(e.getKey());
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("data", msg);
            this.service.getBaseContext().sendBroadcast(intent);
        }

        Log.e("APP", "Broadcast to App: " + msg);
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array and returns false for
     * anything else.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex1) {
            try {
                new JSONArray(test);
            } catch (JSONException ex2) {
                return false;
            }
        }
        return true;
    }


    public String getServer() {
        return this.server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    private void TRACE(String log) {
        Log.e("APP", log);
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    /**
     * Sends ping through the same queue as registrations, so pings go out in order with them; the
     * reader drops the server's pong reply.
     */
    public class HbThread extends Thread {

        ArrayBlockingQueue<String> queue;

        public HbThread(ArrayBlockingQueue<String> msgQueue) {
            this.queue = msgQueue;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Thread.sleep(10000);
                    this.queue.put("ping\n");
                    synchronized (pingPongCount) {
                        pingPongCount++;
                    }
                    Log.d("MessageCenter", "ping " + pingPongCount);
                }
            } catch (InterruptedException ex) {
                Log.d("MessageCenter", "hbThread interrupted. " + ex.toString());
            }
        }
    }

}
