/*
 * Defers work until the platform service exists. If TwsPlatformImpl is already initialized, the
 * constructor stores the instance; otherwise it registers a local receiver for the platform-ready
 * action. runOrQueue runs a task at once when service is set and otherwise queues it. On the ready
 * broadcast, the receiver stores the instance, posts each queued task to the activity's UI thread,
 * clears the queue and unregisters itself. startTask and stopTask forward to the service's start
 * and stop.
 */
package atws.activity.base;

import app.bridge.TwsPlatformImpl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.app.TwsApp;

import java.util.LinkedList;
import java.util.List;

import utils.Logger2;

public class PlatformReadyWaiter {

    /**
     * Tasks added by runOrQueue before the ready broadcast, kept in call order.
     */
    public volatile List<Runnable> pendingTasks = new LinkedList<>();
    public TwsPlatformImpl service;
    public final Activity activity;

    public final Runnable startTask = new Runnable() {
        @Override
        public void run() {
            service.start();
        }
    };
    public final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            service.stop();
        }
    };

    public BroadcastReceiver readyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent i) {
            try {
                // service is assigned before the action is checked, so any broadcast delivered
                // here sets it.
                service = TwsPlatformImpl.getInstance();
                if ("atws.app.service.PLATFORM_READY".equals(i.getAction())) {
                    for (Runnable r : pendingTasks) {
                        activity.runOnUiThread(r);
                    }
                    pendingTasks.clear();
                    Logger2.logInfo(activity.getClass().getSimpleName() + " on service ready received", true);
                }
            } catch (Exception ex) {
                Logger2.logException("Error while processing on onBind task", ex);
            } finally {
                // Unregistering in finally makes the receiver handle one broadcast at most, even
                // if queued work throws.
                LocalBroadcastManager.getInstance(TwsApp.instance()).unregisterReceiver(readyReceiver);
            }
        }
    };

    public PlatformReadyWaiter(Activity activity) {
        this.activity = activity;

        if (TwsPlatformImpl.isInitialized()) {
            service = TwsPlatformImpl.getInstance();
        }
        else {
            Log.i("aTws", "********* Starting activity before system init done********");
            // PlatformImpl is not ready so we do waiting
            LocalBroadcastManager.getInstance(TwsApp.instance()).registerReceiver(readyReceiver, new IntentFilter("atws.app.service.PLATFORM_READY"));
        }
    }

    /**
     * Before service is set, tasks run later on the UI thread. After that, they run synchronously
     * on the caller's thread.
     */
    public void runOrQueue(Runnable r) {
        if (service != null) {
            r.run();
        } else {
            pendingTasks.add(r);
        }
    }

    public TwsPlatformImpl getService() {
        return service;
    }

    public void runStopTask() {
        runOrQueue(stopTask);
    }

    public void runStartTask() {
        runOrQueue(startTask);
    }
}
