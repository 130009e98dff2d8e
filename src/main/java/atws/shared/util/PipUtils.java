/*
 * Answers picture-in-picture questions and manages app tasks around the PIP activity named by
 * NavigationHub. findAppTask does the search: it returns the first entry of
 * ActivityManager.getAppTasks that a filter accepts, or null when PIP is unsupported.
 * finishTaskForClass, bringOtherTaskToFront and bringAppToFront each act only on a task it
 * returns. Whether the app is in PIP mode is a static flag that callers keep current through
 * setPipEnabled.
 */
package atws.shared.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import atws.shared.ui.table.ObjectFilter;

import java.util.List;

import app.navigation.NavigationHub;

public abstract class PipUtils {

    /**
     * getOrDefault(true) treats the feature as on unless this definition says otherwise.
     */
    public static final utils.FeatureDef videoPipLogger = new utils.FeatureDef("Video PIP");

    /**
     * Both the device's picture-in-picture system feature and the feature flag are required.
     */
    public static boolean isPipSupported() {
        Context context = NavigationHub.getPortfolioIntents().getContext();
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE) && videoPipLogger.getOrDefault(true);
    }

    /**
     * Compares full class names, so only an exact match with the PIP activity counts.
     */
    public static boolean isCurrentActivity(Context context) {
        String pipActivity = NavigationHub.getLaunchIntents().getPipActivity().getName();
        String currentActivity = context.getClass().getName();
        return pipActivity.equals(currentActivity);
    }

    /**
     * Read by isPipEnabled and isInPipMode, and written only through setPipEnabled.
     */
    public static boolean pipEnabled = false;

    public static boolean isPipEnabled() {
        return pipEnabled;
    }

    /** The app runs in picture-in-picture mode. */
    public static boolean isInPipMode() {
        return isPipEnabled();
    }


    /**
     * Sets flag about whether Atws is running in Picture in picture mode
     *
     * @param enabled parameter to indicate whether Atws is running in Picture in picture mode
     */
    public static void setPipEnabled(boolean enabled) {
        pipEnabled = enabled;
    }

    /**
     * Finishes and removes the first task whose base activity's short string contains the class
     * name; without a match, or without PIP support, nothing happens.
     */
    public static void finishTaskForClass(final Class cl) {
        ActivityManager.AppTask appTask = findAppTask(new ObjectFilter() {
            @Override
            public boolean accept(Object obj) {
                return matchesTask((ActivityManager.AppTask) obj);
            }

            private boolean matchesTask(ActivityManager.AppTask t) {
                ComponentName cn = t.getTaskInfo().baseActivity;
                return cn != null && cn.toShortString().contains(cl.getName());
            }
        });
        if (appTask != null) {
            appTask.finishAndRemoveTask();
        }
    }

    /**
     * A task with no base activity never counts as current.
     */
    public static boolean isCurrentTask(ActivityManager.AppTask appTask) {
        ComponentName cn = appTask.getTaskInfo().baseActivity;
        if (cn != null) {
            String shortClassName = cn.toShortString();
            String currentClassName = NavigationHub.getLaunchIntents().getPipActivity().getName();
            return shortClassName.contains(currentClassName);
        }
        return false;
    }

    public static ActivityManager.AppTask findAppTask(ObjectFilter of) {
        if (!isPipSupported()) {
            return null;
        }
        ActivityManager am = (ActivityManager) NavigationHub.getPortfolioIntents().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();
        ActivityManager.AppTask appTask = null;
        for (int i = 0; i < appTasks.size(); i++) {
            ActivityManager.AppTask t = appTasks.get(i);
            if (of.accept(t)) {
                appTask = t;
                break;
            }
        }
        return appTask;
    }


    /**
     * The filter is inverted here: the first task whose base activity does not contain the class
     * name is moved to front.
     */
    public static void bringOtherTaskToFront(final Class cl) {
        ActivityManager.AppTask appTask = findAppTask(new ObjectFilter() {
            @Override
            public boolean accept(Object obj) {
                return matchesTask((ActivityManager.AppTask) obj);
            }

            private boolean matchesTask(ActivityManager.AppTask t) {
                ComponentName cn = t.getTaskInfo().baseActivity;
                return cn != null && !cn.toShortString().contains(cl.getName());
            }
        });
        if (appTask != null) {
            appTask.moveToFront();
        }
    }

    /**
     * Moves to front the first task whose base activity contains the PIP activity's name, as
     * judged by isCurrentTask.
     */
    public static void bringAppToFront() {
        ActivityManager.AppTask appTask = findAppTask(obj -> isCurrentTask((ActivityManager.AppTask) obj));
        if (appTask != null) {
            appTask.moveToFront();
        }
    }
}
