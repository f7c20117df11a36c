package landemex.com.messagecenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ControlActivity extends Activity {

    private TextView text_status;
    private Button btn_send_reg_push;
    private ProgressBar progressBar_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        btn_send_reg_push = (Button) findViewById(R.id.btn_send_reg_push);
        btn_send_reg_push.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Perform action on click

                        finish();

                    }
                }).start();

            }
        });

        String status = "";
        status += "Package name / server IP \n";
        text_status = (TextView) findViewById(R.id.text_status);
        text_status.setText(status);

        Button btn_disconnect_all = (Button) findViewById(R.id.btn_disconnect_all);
        btn_disconnect_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        Button btn_connect_all = (Button) findViewById(R.id.btn_connect_all);
        btn_connect_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

    }

}
