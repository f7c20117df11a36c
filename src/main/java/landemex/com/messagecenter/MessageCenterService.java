/*
 * Keeps one PushServerConnection thread per distinct server host and port, shared by every app id
 * registered against it, in a static map that other classes in the package read directly. Client
 * apps bind and send a register message carrying package, server and port. registerPushServer
 * updates the map, saves the whole map as JSON in shared preferences, queues the app's
 * registration line on the connection and replies succeeded or failed. Each bind and each start
 * command calls registerAllApp, which replays the saved list to rebuild the map after a restart.
 */
package landemex.com.messagecenter;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageCenterService extends Service {
    ArrayList<Messenger> mClients = new ArrayList<>();

    static final String PUSH_SERVERS = "push_servers";

    // map of current apps connection
    public static Map<String/* appId */, PushServerConnection> mapAppConnection = new ConcurrentHashMap<>();

    static final String MESSAGE_CENTER_PACKAGE = "landemex.com.messagecenter";

    NotificationManager mNM;
    /**
     * This is the what value clients send to register; MSG_REGISTER_PUSH_RESULT is the what value
     * of the reply.
     */
    static final int MSG_REGISTER_PUSH_SERVER = 1;
    static final String PREFERENCE_TAG = "MessageCenter";
    static final int MSG_REGISTER_PUSH_RESULT = 2;
    int mValue = 0;

    public static final int MESSAGE_CENTER_NOTIFICATION_ID = 5978;

    /**
     * target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public void onCreate() {
        Log.d("MessageCenter", "MessageCenterService onCreate");
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.d("MessageCenter", "MessageCenterService onDestroy");
        mNM.cancel(R.string.remote_service_started);

        //If our Service is stopped, someone should start Our Service again.
        Intent intent = new Intent(this, ExternalReceiver.class);
        // setPackage keeps the broadcast inside this app, and ExternalReceiver answers this action
        // by starting the service again.
        intent.setPackage(MESSAGE_CENTER_PACKAGE);
        intent.setAction("YouWillNeverKillMe");
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MessageCenter", "MessageCenterService onBind");
        // Saved registrations are replayed on every bind, so a service that is only bound, never
        // started, still restores its connections.
        registerAllApp();
        return mMessenger.getBinder();
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_REGISTER_PUSH_SERVER:
                    try {
                        Bundle b = msg.getData();
                        String appId = b.getString("package");
                        String server = b.getString("server");
                        // The port defaults to 8890 when the bundle has no port entry. A message
                        // missing package or server is ignored and gets no reply.
                        int port = b.getInt("port", 8890);
                        if (appId != null && server != null) {
                            // add to mapAppConnection and try to start the connection in new thread.
                            if (registerPushServer(appId, server, port)) {

                                Log.d("MessageCenter", "succeed to registerApp push daemon server.");
                                //send result to client
                                Bundle rb = new Bundle();
                                rb.putString("status", "succeeded");
                                Message rmsg = Message.obtain(null, MSG_REGISTER_PUSH_RESULT);

                                rmsg.setData(rb);
                                // The reply goes to the Messenger the client set in replyTo and
                                // carries only a status string.
                                msg.replyTo.send(rmsg);
                            } else {
                                Log.e("MessageCenter", "failed to registerApp push daemon server.");
                                //send result to client
                                Bundle rb = new Bundle();
                                rb.putString("status", "failed");
                                Message rmsg = Message.obtain(null, MSG_REGISTER_PUSH_RESULT);
                                rmsg.setData(rb);
                                msg.replyTo.send(rmsg);
                            }
                        }
                        break;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        break;
                    }

                default:
                    // Unknown message codes go to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * There are three cases: the app id is new, the app's host or port has changed, or nothing has
     * changed. Every path that ends with a connection queues the app's registration line on it and
     * returns true. The method is synchronized on the service; registerAllApp holds the same lock
     * and calls it, which is allowed because the lock is reentrant.
     */
    private synchronized boolean registerPushServer(String appId, String host, int port) {
        boolean result = true;

        Log.d("MessageCenter", "MessageCenterService registerPushServer(\"" + appId + "\", \"" + host + "\", " + port + ")");

        PushServerConnection conn = mapAppConnection.get(appId);
        if (conn == null) {
            // find if there's existed connection to the host and port
            for (PushServerConnection c : mapAppConnection.values()) {
                if (c.getServer().equals(host) && c.getPort() == port) {
                    Log.d("MessageCenter", "found an existed connection " + host + ":" + port);
                    conn = c;
                    break;
                }
            }
            if (conn != null) {
                mapAppConnection.put(appId, conn);
            } else if (host != null) {
                //new PushServerConnection.
                conn = new PushServerConnection(this, host, port);
                mapAppConnection.put(appId, conn);
                // start launches the connect loop in the background. The registration queued below
                // waits in the connection's queue until a writer thread drains it.
                conn.start();
            }
            savePushServerInfo();
        } else if (!host.equals(conn.getServer()) || port != conn.getPort()) {
            // if the host or port has changed, reconnect to new server.
            int connUsedByCounter = 0;
            for (PushServerConnection c : mapAppConnection.values()) {
                if (conn == c) {
                    connUsedByCounter++;
                }
            }
            if (connUsedByCounter == 1) {
                Log.d("MessageCenter", "old connection is terminated. " + conn.server + ":" + conn.port);
                conn.interrupt();
            }
            Log.d("MessageCenter", "server or port is changed");
            PushServerConnection conn2 = null;
            // find if there's existed connection to the host and port
            for (PushServerConnection c : mapAppConnection.values()) {
                if (c.getServer().equals(host) && c.getPort() == port) {
                    conn2 = c;
                    Log.d("MessageCenter", "found an existed connection");
                    break;
                }
            }
            if (conn2 != null) {
                mapAppConnection.put(appId, conn2);
            } else if (host != null) {
                //new PushServerConnection.
                conn2 = new PushServerConnection(this, host, port);
                mapAppConnection.put(appId, conn2);
                conn2.start();
            }
            savePushServerInfo();
            // From here conn is the new connection, so the registration below goes to the new
            // server.
            conn = conn2;
        }
        // An app whose host and port are unchanged arrives here with its existing connection and
        // simply has its registration queued again.
        if (conn != null) {
            conn.registerApp(appId);
            Log.d("MessageCenter", "mapAppConnection:" + mapAppConnection.size());
        } else {
            //register failed
            result = false;
        }
        return result;
    }

    private void savePushServerInfo() {
        // Writes one entry per app id, so apps that share a connection produce repeated host and
        // port pairs. The new JSON replaces whatever list was saved before.
        ArrayList<AppPushServer> serverArray = new ArrayList<>();
        for (String appId : mapAppConnection.keySet()) {
            PushServerConnection c = mapAppConnection.get(appId);
            AppPushServer s = new AppPushServer(appId, c.getServer(), c.getPort());
            serverArray.add(s);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<AppPushServer>>() {
        }.getType();
        String json = gson.toJson(serverArray, type);
        SharedPreferences settings = getBaseContext().getSharedPreferences(PREFERENCE_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PUSH_SERVERS, json);
        // commit writes synchronously, so the list is stored before the caller continues.
        editor.commit();
        Log.d("MessageCenter", "saved push server: " + json);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("MessageCenter", "MessageCenterService onStartCommand");
        registerAllApp();

        // START_STICKY asks the system to recreate the service after it is killed, and that
        // recreation runs onStartCommand again, reloading the saved servers.
        return START_STICKY;
    }

    /**
     * Plain holder that Gson writes to and reads from the saved JSON. Its field names appId,
     * server and port become the JSON keys.
     */
    class AppPushServer {

        public AppPushServer(String appId, String server, int port) {
            this.appId = appId;
            this.server = server;
            this.port = port;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getServer() {
            return server;
        }

        public void setServer(String server) {
            this.server = server;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String appId, server;
        public int port;
    }

    /**
     * Reads the saved JSON list and passes each entry to registerPushServer. Entries already
     * mapped to the same host and port only queue another registration, so repeated calls do not
     * open duplicate connections.
     */
    public synchronized void registerAllApp() {
        Log.d("MessageCenter", "MessageCenterService registerAllApp");
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<AppPushServer>>() {
        }.getType();
        SharedPreferences settings = getBaseContext().getSharedPreferences(PREFERENCE_TAG, Context.MODE_PRIVATE);
        String json = settings.getString(PUSH_SERVERS, "");
        // When nothing has been saved yet, Gson yields null, and the else branch below logs that
        // case.
        ArrayList<AppPushServer> serverArray = gson.fromJson(json, type);
        if (serverArray != null) {
            Log.d("MessageCenter", "total saved push server: " + serverArray.size());
            for (AppPushServer s : serverArray) {
                registerPushServer(s.getAppId(), s.getServer(), s.getPort());
            }
        } else {
            Log.d("MessageCenter", "no saved push servers");
        }
    }

}
