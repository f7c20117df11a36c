/*
 * Lists every registered app id with the host and port of its connection, read from the service's
 * shared static map, and offers three buttons that act on that map. The first button resends each
 * app's registration on a background thread and then closes the screen. The second interrupts and
 * drops every connection. The third starts the service so that it reloads the saved server list.
 */
package landemex.com.messagecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

public class ControlActivity extends Activity {

    private TextView text_status;
    private Button btn_send_reg_push;
    private ProgressBar progressBar_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        btn_send_reg_push = findViewById(R.id.btn_send_reg_push);
        btn_send_reg_push.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This runs off the UI thread because registerApp puts lines on each connection's
                // bounded queue, and that put blocks once the queue is full.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // send each registered app's registration again over its connection
                        for (Map.Entry<String, PushServerConnection> e : MessageCenterService.mapAppConnection.entrySet()) {
                            e.getValue().registerApp(e.getKey());
                        }

                        // The screen closes once every registration is queued, so the status text
                        // is never refreshed here.
                        finish();

                    }
                }).start();

            }
        });

        // The status is built only once in onCreate, so changes made by the buttons show only
        // after the activity is created again.
        String status = "Package name / server IP \n";
        for (Map.Entry<String, PushServerConnection> e : MessageCenterService.mapAppConnection.entrySet()) {
            status += e.getKey() + " / " + e.getValue().getServer() + ":" + e.getValue().getPort() + "\n";
        }
        text_status = findViewById(R.id.text_status);
        text_status.setText(status);

        Button btn_disconnect_all = findViewById(R.id.btn_disconnect_all);
        btn_disconnect_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Interrupting a connection thread ends its run loop, whether it is waiting on its
                // workers or sleeping before a reconnect. The list saved in preferences is left
                // alone, so a later service start can rebuild these connections.
                for (PushServerConnection c : MessageCenterService.mapAppConnection.values()) {
                    c.interrupt();
                }
                MessageCenterService.mapAppConnection.clear();
            }
        });

        Button btn_connect_all = findViewById(R.id.btn_connect_all);
        btn_connect_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The service's onStartCommand replays the saved list, which restores connections
                // that the disconnect button removed.
                startService(new Intent(ControlActivity.this, MessageCenterService.class));
            }
        });

    }

}
