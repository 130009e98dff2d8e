package atws.shared.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import utils.Logger2;

/**
 * Hears the system's connectivity broadcasts (the platform registers it while the app runs) and keeps whether the
 * device has a network, for the connection logic to read.
 */
public class NetworkStateReciever extends BroadcastReceiver {
    private static volatile boolean s_networkAvailable = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (available != s_networkAvailable) {
            s_networkAvailable = available;
            Logger2.log("NetworkStateReciever: network " + (available ? "available" : "lost"), true);
        }
    }

    public static boolean isNetworkAvailable() {
        return s_networkAvailable;
    }
}
