package security;

import android.app.KeyguardManager;
import android.content.Context;

import atws.app.TwsApp;

/**
 * What the device's security allows the session: whether the device is protected by a lock (PIN, pattern,
 * password or biometrics). A standard session's start resets and loads it.
 */
public final class SecurityFlags {

    private static volatile boolean s_deviceSecure;

    private SecurityFlags() {
    }

    public static void reset() {
        s_deviceSecure = false;
    }

    public static void load() {
        KeyguardManager keyguard = (KeyguardManager) TwsApp.instance().getSystemService(Context.KEYGUARD_SERVICE);
        s_deviceSecure = keyguard != null && keyguard.isDeviceSecure();
    }

    public static boolean isDeviceSecure() {
        return s_deviceSecure;
    }
}
