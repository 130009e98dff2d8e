/*
 * Requests Android runtime permissions for legacy storage and for notifications, showing an in-app
 * rationale dialog first when the system says one is needed, and checks request results.
 * requestPermissionsWithRationale is the shared step: it returns false when everything is already
 * granted. Otherwise it either shows the dialog by id or asks the system using a request code.
 * Dismissing either dialog sets that dialog's dismissed flag and calls the request again, so the
 * second pass skips the dialog and goes straight to the system prompt. The dismissed and rationale
 * flags are plain static fields shared by all callers.
 */
package atws.shared.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.push.PushRegistrationManager;

import resources.StringIds;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import app.resources2.ResourceStrings;

import text.Logger;

import utils.NamedLogger;

public abstract class PermissionsManager {

    public static final Logger logger = new NamedLogger("PermissionsManager");
    /**
     * Dialog ids passed to Activity.showDialog and matched in createPermissionDialog.
     */
    private static final int NOTIFICATION_PERMISSION_DIALOG_ID = 204;
    private static final int STORAGE_PERMISSION_DIALOG_ID = 189;
    /**
     * Every request code comes from this counter in steps of 10. Static fields initialize in
     * declaration order, so the external, general, storage and notification codes below are 10,
     * 20, 30 and 40.
     */
    public static final AtomicInteger requestCodeCounter = new AtomicInteger();
    /**
     * Set once the storage rationale dialog is closed; while it is set, the rationale dialog is
     * skipped.
     */
    public static boolean storageDialogDismissed;

    public static boolean notificationDialogDismissed;
    /**
     * Once true, requestNotificationPermissions only reports the current grant state and never
     * prompts again.
     */
    public static boolean notificationRationaleShown;
    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] notificationPermissions = {Manifest.permission.POST_NOTIFICATIONS};

    public static final int externalRequestCode = nextRequestCode();
    public static final int generalRequestCode = nextRequestCode();
    public static final int storageRequestCode = nextRequestCode();
    public static final int notificationRequestCode = nextRequestCode();
    /**
     * Constant aliases of the computed codes: 40 for notifications and 10 for external.
     */
    public static final int NOTIFICATION_REQUEST_CODE = notificationRequestCode;
    public static final int EXTERNAL_REQUEST_CODE = externalRequestCode;
    /** False once the user refused notifications (or the system has no runtime permission for them). */
    public static volatile boolean notificationPermissionGranted = true;

    /**
     * Returns true when a dialog or system request was started, and false when all permissions are
     * already held. The in-app dialog appears only when the filter, tested with null, and the
     * system's rationale check both agree. Activity.showDialog builds that dialog through the
     * activity's onCreateDialog, and createPermissionDialog takes the same id and args.
     */
    public static boolean requestPermissionsWithRationale(Activity activity, int requestCode, String[] permissions, int dialogId, Predicate shouldShowPrompt) {

        if (PermissionsManager.hasPermissions(activity, permissions)) {
            return false;
        }

        if (shouldShowPrompt.test(null) && shouldShowRationale(activity, permissions)) {
            activity.showDialog(dialogId);
            logger.log(".requestStoragePermissionsIfNeeded permissions" + " rationale dialog shown for permissions: " + joinPermissions(permissions));
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            logger.log(".requestStoragePermissionsIfNeeded permissions " + joinPermissions(permissions) + "requested");
        }

        return true;
    }

    /**
     * True as soon as any one permission needs a rationale; an empty array gives false.
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static void setStorageDialogDismissed(boolean isDismissed) {
        PermissionsManager.storageDialogDismissed = isDismissed;
    }

    /**
     * Checks only POST_NOTIFICATIONS against the result arrays of a permission callback.
     */
    public static boolean isNotificationGranted(String[] permissions, int[] grantResults) {
        return allPermissionsGranted(notificationPermissions, permissions, grantResults);
    }

    /**
     * Checks if the app has all the necessary permissions.
     * 
     * @param context     The context to use for checking permissions.
     * @param permissions The permissions to check for.
     * @return <code>true</code> if the app has all the specified permissions; otherwise, <code>false</code>.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each permission in aPermissions, this finds its index in the request array and checks
     * the grant result at that index; a permission absent from the request counts as not granted.
     * Example: aPermissions {POST_NOTIFICATIONS}, request {CAMERA, POST_NOTIFICATIONS} and results
     * {GRANTED, DENIED} give index 1, which is DENIED, so the result is false. An empty
     * aPermissions gives true.
     */
    public static boolean allPermissionsGranted(String[] aPermissions, String[] requiredPermissions, int[] grantedPermissions) {
        List<String> requiredPermissionsList = Arrays.asList(requiredPermissions);

        for (String permission : aPermissions) {
            int index = requiredPermissionsList.indexOf(permission);
            if (index == -1) {
                return false;
            }
            if (!(grantedPermissions[index] == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }

    /**
     * From API 30 (R) the result is always true, in line with requestStoragePermissions, which
     * asks nothing there.
     */
    public static boolean isStorageGranted(String[] permissions, int[] grantResults) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                || allPermissionsGranted(storagePermissions, permissions, grantResults);
    }


    /**
     * The flag is set before re-requesting so that isStorageDialogNotDismissed turns false and the
     * system prompt is shown instead of this dialog again. removeDialog then drops the activity's
     * managed dialog.
     */
    public static void dismissStorageDialog(Activity activity) {
        storageDialogDismissed = true;
        requestStoragePermissions(activity);
        activity.removeDialog(STORAGE_PERMISSION_DIALOG_ID);
    }


    /**
     * The OK button and cancel run the same dismiss action; the dialog and button arguments are
     * unused.
     */
    public static void onStorageDialogPositive(Runnable dismissAction, DialogInterface dialog, int which) {
        dismissAction.run();
    }

    public static void onStorageDialogCancel(Runnable dismissAction, DialogInterface dialog) {
        dismissAction.run();
    }

    /**
     * Same order as for storage: the flag is set first, so the repeated request goes to the system
     * prompt.
     */
    public static void dismissNotificationDialog(Activity activity) {
        notificationDialogDismissed = true;
        requestNotificationPermissions(activity);
        activity.removeDialog(NOTIFICATION_PERMISSION_DIALOG_ID);
    }

    public static void onNotificationDialogPositive(Runnable dismissAction, DialogInterface dialog, int which) {
        dismissAction.run();
    }

    public static void onNotificationDialogCancel(Runnable dismissAction, DialogInterface dialog) {
        dismissAction.run();
    }


    /**
     * Shaped to fit a Predicate; the parameter is ignored.
     */
    public static boolean isStorageDialogNotDismissed(Object param) {
        return !storageDialogDismissed;
    }

    public static boolean isNotificationDialogNotDismissed(Object param) {
        return !notificationDialogDismissed;
    }


    public static void setNotificationDialogDismissed(boolean isDismissed) {
        PermissionsManager.notificationDialogDismissed = isDismissed;
    }

    /**
     * Returns the storage dialog only below API 30 and the notification dialog only from API 33.
     * Every other case, including unknown ids, returns null.
     */
    public static Dialog createPermissionDialog(int dialogId, Bundle args, Activity activity) {
        switch (dialogId) {
            case STORAGE_PERMISSION_DIALOG_ID:
                if (Build.VERSION.SDK_INT < 30) {
                    Runnable dismissRunnable = () -> dismissStorageDialog(activity);
                    return BaseUIUtil.newAlertDialogBuilder(activity)
                            .setTitle(ResourceStrings.getString(StringIds.storage_permission_title))
                            .setMessage(ResourceStrings.getFormattedString(StringIds.storage_permission_message, "${mobileTws}"))
                            .setPositiveButton(StringIds.ok, (d, w) -> onStorageDialogPositive(dismissRunnable, d, w))
                            .setOnCancelListener(d -> onStorageDialogCancel(dismissRunnable, d))
                            .create();
                }
                return null;
            case NOTIFICATION_PERMISSION_DIALOG_ID:
                if (Build.VERSION.SDK_INT >= 33) {
                    Runnable dismissRunnable = () -> dismissNotificationDialog(activity);
                    return BaseUIUtil.newAlertDialogBuilder(activity)
                            .setTitle(ResourceStrings.getString(StringIds.notification_permission_title))
                            .setMessage(ResourceStrings.getString(StringIds.notification_permission_message))
                            .setPositiveButton(StringIds.ok, (d, w) -> onNotificationDialogPositive(dismissRunnable, d, w))
                            .setOnCancelListener(d -> onNotificationDialogCancel(dismissRunnable, d))
                            .create();
                }
                return null;
        }
        return null;
    }

    /**
     * Joins the names with commas and drops the trailing comma: {A, B} gives "A,B", and an empty
     * array gives an empty string.
     */
    public static String joinPermissions(String[] permissions) {
        StringBuilder result = new StringBuilder();
        for (String permission : permissions) {
            result.append(permission).append(",");
        }
        return result.length() > 0 ? result.substring(0, result.length() - 1) : "";
    }

    /**
     * The atomic add keeps codes unique across threads; each call returns the previous code plus
     * 10.
     */
    public static int nextRequestCode() {
        return requestCodeCounter.addAndGet(10);
    }


    /**
     * Storage permissions are requested only below API 30; from 30 on, nothing is asked and false
     * is returned.
     */
    public static boolean requestStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < 30) {
            return PermissionsManager.requestPermissionsWithRationale(activity, storageRequestCode, storagePermissions, STORAGE_PERMISSION_DIALOG_ID, PermissionsManager::isStorageDialogNotDismissed);
        } else {
            return false;
        }
    }

    public static boolean requestNotificationPermissions(Activity activity) {
        // Without Google Play services, or once notificationRationaleShown is set, no prompt is
        // made and the current grant state is returned.
        if (!PushRegistrationManager.isGooglePlayServicesAvailable() || notificationRationaleShown) {
            return hasPermissions(activity, notificationPermissions);
        }

        final Predicate shouldShowPrompt = value -> isNotificationDialogNotDismissed(value);
        // Both branches make the same call. The else branch runs when the dialog was already
        // dismissed or no rationale is needed, and it also sets notificationRationaleShown, so
        // later calls stop prompting.
        if (shouldShowPrompt.test(null) && shouldShowRationale(activity, notificationPermissions)) {
            return requestPermissionsWithRationale(activity, notificationRequestCode, notificationPermissions, NOTIFICATION_PERMISSION_DIALOG_ID, shouldShowPrompt);
        } else {
            notificationRationaleShown = true;
            return requestPermissionsWithRationale(activity, notificationRequestCode, notificationPermissions, NOTIFICATION_PERMISSION_DIALOG_ID, shouldShowPrompt);
        }
    }

    public static boolean requestNotificationPermission(Activity activity) {
        return requestNotificationPermissions(activity);
    }

    /** Every permission of the request was granted. */
    public static boolean isGranted(String[] permissions, int[] grantResults) {
        // An empty request counts as not granted; otherwise the request array is checked against
        // its own results.
        return permissions.length > 0 && allPermissionsGranted(permissions, permissions, grantResults);
    }

    public static void setNotificationPermissionGranted(boolean granted) {
        notificationPermissionGranted = granted;
    }
}
