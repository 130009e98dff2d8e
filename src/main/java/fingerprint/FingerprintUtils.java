package fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/** Checks before a fingerprint login: the platform offers the sensor API and the app may use it, a sensor is there, a finger is enrolled. */
public class FingerprintUtils {

    public static boolean isHardwareSupported(Context context) {
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNativeHardwareDetected(Context context, FingerprintHelper helper) {
        return helper != null && helper.isHardwareDetected();
    }

    public static boolean hasNativeEnrolledFingerprint(Context context, FingerprintHelper helper) {
        return helper != null && helper.hasEnrolledFingerprints();
    }
}
