package app.navigation;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import atws.shared.app.BaseTwsPlatform;

import com.ibpush.service.PushListener;
import com.ibpush.service.PushService;

/**
 * Exposes platform services such as application access, broadcasts and push.
 */
public interface PlatformServices {
    Application getApplication();
    void registerPushListener(PushListener pushListener);
    PushService getPushService();
    /**
     * Push availability can be checked here separately from getPushService.
     */
    boolean isPushEnabled();
    BaseTwsPlatform getPlatform();

    /**
     * isExported maps to Android's choice of whether other apps may send broadcasts to a receiver
     * registered at runtime.
     */
    void registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter messageFilter, boolean isExported);

    /** The application, as the Context the callers use. */
    Context getContext();
    Application context();
    Context applicationContext();
    /** True while no activity is shown or the current one is finishing. */
    boolean isClosing();
    /** The activity currently shown, or null. */
    Activity getActivity();

    /** The image mode of the authenticator alerts for the theme shown: 1 dark, 0 light (LorvaViaAlertFragment). */
    default int imageMode() {
        return atws.shared.util.ThemeUtil.isDarkTheme(getContext()) ? 1 : 0;
    }
}
