/*
 * Starts or stops the message center service in response to broadcasts. Device boot and the
 * service's own restart action both start it. A connectivity change starts it when the active
 * network is connected and stops it otherwise. isNetworkAvailable makes that connectivity check.
 */
package landemex.com.messagecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ExternalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("APP", "call onReceive:" + intent.getAction());

        if (intent != null) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Log.e("APP", "android.intent.action.BOOT_COMPLETED");
                Intent serviceIntent = new Intent(context, MessageCenterService.class);
                context.startService(serviceIntent);
            } else if ("YouWillNeverKillMe".equals(intent.getAction())) {
                Log.e("APP", "YouWillNeverKillMe Received");
                Intent serviceIntent = new Intent(context, MessageCenterService.class);
                context.startService(serviceIntent);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                Log.e("APP", "CONNECTIVITY_CHANGE");
                // Starting a service that is already running only calls onStartCommand again,
                // which re-registers every saved app.
                if (isNetworkAvailable(context)) {
                    Log.d("MessageCenter", "network available");
                    Intent serviceIntent = new Intent(context, MessageCenterService.class);
                    context.startService(serviceIntent);
                } else {
                    Log.e("MessageCenter", "network unavailable");
                    Intent serviceIntent = new Intent(context, MessageCenterService.class);
                    context.stopService(serviceIntent);
                }
            }
        }
    }

    /**
     * Returns true only when a ConnectivityManager exists, there is an active network, and that
     * network reports both isConnected and the CONNECTED state. A missing manager, no active
     * network or any exception thrown along the way leaves the result false.
     */
    public boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()
                        && networkInfo.getState() == NetworkInfo.State.CONNECTED)
                    isNetworkAvailable = true;
            }
        } catch (Exception e) {
        }

        return isNetworkAvailable;
    }
}
