/*
 * Installs itself as the default uncaught-exception handler when constructed and keeps the
 * previous handler as the fallback. On an uncaught exception it logs, sends a crash analytics
 * event and notifies the platform. It then tries to relaunch the app's launch activity and shut
 * down the current instance; if the restart is not allowed or fails, the previous handler receives
 * the exception. A one-byte crash.log file in the app's files directory records the crash time
 * through its modification time. A restart is refused within 60 seconds of that time, and the next
 * instance checks for the file when its handler is constructed. A DeadSystemException skips
 * reporting and restart and just exits.
 */
package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.DeadSystemException;
import android.util.Log;

import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;
import app.navigation.NavigationHub;
import utils.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * When application crashes the handler creates a crash report (a file with a single byte in it)
 * and runs the application again. The existence and the timestamp of the crash report
 * tell the next instance about the abnormal termination.
 */
public final class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler
{
    /**
     * Field initializers run before the constructor body, so this captures the previous handler
     * rather than this one; otherwise the fallback would call back into itself.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    public static boolean hadCrashReport;
    public static CrashHandler instance;

    public static BaseTwsPlatform platform;

    public CrashHandler()
    {
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Records whether a crash file survived from an earlier run; deleteCrashReport relies on
        // this flag.
        hadCrashReport = hasCrashReport();
        instance = this;
    }

    public static void logError( String s ) {
        Log.e("aTws", s);
    }

    public static void logException( String s, Throwable t ) {
        logError(s);
        Log.e("aTws", utils.LogManager.formatThrowable(t));
    }

    /**
     * Throws if the portfolio intents have no context, so every caller wraps it in a catch.
     */
    public static String crashDirectory() {
        return NavigationHub.getPortfolioIntents().context().getFilesDir().getAbsolutePath();
    }

    public static boolean hasCrashReport() {
        try {
            String crashFile = crashDirectory() + "/crash.log";
            return new File(crashFile).exists();
        } catch ( Throwable t ) {
            logException("Failed to get last crash report timestamp", t);
            return false;
        }
    }

    /**
     * Returns 0 when the file is absent or cannot be read, which hasRecentCrash treats as no
     * crash.
     */
    public static long getLastCrashTime() {
        try {
            String crashFile = crashDirectory() + "/crash.log";
            File f = new File(crashFile);
            if ( f.exists() ) {
                return f.lastModified();
            }
        } catch ( Throwable t ) {
            logException("Failed to get last crash report timestamp", t);
        }
        
        return 0;
    }

    public static void deleteCrashReport() {
        // Only a file that existed when the handler was constructed is deleted. Clearing the flag
        // afterwards makes repeat calls do nothing.
        if ( !hadCrashReport ) {
            return;
        }
        
        try {
            String crashFile = crashDirectory() + "/crash.log";
            new File(crashFile).delete();
        } catch ( Throwable t ) {
            logException("Failed to delete last crash report", t);
        }
        
        hadCrashReport = false;
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public static boolean isRestartAllowed() {
        // Requires a context, an installed handler, an app that is not closing, no other logout,
        // and no crash file touched within the last 60 seconds.
        return NavigationHub.getPortfolioIntents().context() != null && instance != null && !NavigationHub.getPortfolioIntents().isClosing() && !AutoLogoutMgr.isOtherLogout() && !hasRecentCrash();
    }

    public static void setPlatform(BaseTwsPlatform p) {
        platform = p;
    }

    /**
     * Restart application without shutdown.
     */
    public static boolean restartApp(boolean bKilledByOS) {
        return doRestartApp(bKilledByOS, true, null);
    }

    public static boolean restartAppWithUri(boolean bKilledByOS, Uri appIntentData) {
        return doRestartApp(bKilledByOS, true, appIntentData);
    }

    /**
     * Set after the first relaunch in this process, so any later restart request returns false.
     */
    public static boolean restartScheduled = false;
    public static boolean doRestartApp(boolean bKilledByOS, boolean restartDelayed, Uri appIntentData) {
        Log.i("aTws", "restartApp(killedByOS=" + bKilledByOS + ",delayRestart=" + restartDelayed);

        Context context = NavigationHub.getPortfolioIntents().context().getBaseContext();
        BaseTwsPlatform.prepareRestart(context);
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());

        // A restart after an OS kill tags the intent and skips the crash file. Any other restart
        // first writes the crash file and is refused if the write fails. That stamp is what lets
        // hasRecentCrash stop a crash-restart loop.
        if ( bKilledByOS ) {
            boolean success = !restartScheduled;
            intent.putExtra("restore.rw.from.kill", true);

            if (!success) {
            	return false;
            }
        } else if ( restartScheduled || !writeCrashReport() ) {
            return false;
        }

        // The new-task flag is required when starting an activity from a non-activity context, and
        // clearing the task replaces the existing activity stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (appIntentData != null)
        	intent.setData(appIntentData);

        Log.w("aTws", "Restarting app not delayed: killedByOS="+bKilledByOS + " SDK:"+Build.VERSION.SDK_INT + ", intentData:" + intent.getData() );
        // Example: with restartScheduled false and a successful write, this launches and returns
        // true, and a second call in the same process returns false.
        context.startActivity(intent);
        restartScheduled = true;
        return true;
    }

    /**
     * Restarts the app and shuts down the current instance if the restart was scheduled.
     *
     * @return {@code true} if new app instance was scheduled for execution
     */
    public static boolean restartAndShutdown(boolean killedByOS) {
        boolean restartSuccess = restartApp(killedByOS);
        if (restartSuccess) {
            // The current process is shut down only after the relaunch was issued, so a failed
            // restart leaves it running for the fallback handler.
            BaseTwsPlatform.shutdown();
        }
        return restartSuccess;
    }

    /** Save last crash timestamp and set flag indicating that next application instance start denotes recovery from crash. */
    public static boolean writeCrashReport()
    {
        try {
            String crashFile = crashDirectory() + "/crash.log";

            File file = new File(crashFile);
            // Overwrites rather than appends, so the file always holds a single byte and only its
            // modification time changes.
            FileOutputStream f = new FileOutputStream(file, false);
            try
            {
                f.write(1);
                f.flush();
            } finally {
                f.close();
            }
            
            logError("Crash report updated " + new Date());
            return true;
        } catch ( Exception ex ) {
            logException("Failed to update crash report!", ex);
        } catch ( Throwable ex ) {
            logException("Failed to update crash report!", ex);
        }
        
        return false;
    }

    public static boolean hasRecentCrash() {
        long lastCrashTime = getLastCrashTime();
        if (lastCrashTime > 0) 
        {
            long sinceCrashTime = System.currentTimeMillis() - lastCrashTime;
            Log.i("aTws", "Found crash report! Crash happened "+ sinceCrashTime/1000 +" sec ago");
            // Example: a file modified 45 seconds ago gives 45000, which is at most 60000, so the
            // crash counts as recent and restarts are refused.
            return sinceCrashTime <= 60000L;
        }

        return false;
    }

    public void handleFallback( Thread thread, Throwable ex) {
        boolean restarted = false;

        try {
            restarted = isRestartAllowed() && restartAndShutdown(false);
        } finally {
            if ( !restarted && thread != null ) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex)
    {
        Logger2.error("Uncaught exception in thread " + thread.getName(), ex);
        logException("Uncaught exception in thread " + thread.getName(), ex);

        Activity activity = NavigationHub.getCurrentActivity();
        Context context = activity;
        // A RuntimeException caused by DeadSystemException finishes the activity task, if there is
        // an activity, and shuts down, with no analytics or restart.
        if( ex instanceof RuntimeException && (ex.getCause() instanceof DeadSystemException) )
        {
            Logger2.warning("got DeadSystemException - ignored; exit the app");
            if( context != null )
            {
                activity.finishAffinity();
            }
            BaseTwsPlatform.shutdown();
            return;
        } 

        try {
            if (ex instanceof OutOfMemoryError) {
                BaseUIUtil.logHeapSize();
            }

            if ( context == null ) {
            	// Without a current activity, the screen metrics below are read through the
            	// portfolio intents' base context.
            	context = NavigationHub.getPortfolioIntents().context().getBaseContext();
            }

            Map<String, String> params = new HashMap<String, String>();
            // The user name is sent only in anonymized form.
            params.put(Analytics.Param.METHOD.id(), Analytics.anonymize(AppConfig.instance.getUname()));
            params.put(Analytics.Param.ERROR.id(), "Uncaught exception in thread " + thread.getName() + ": " + ex.toString());
            params.put(Analytics.Param.SCREEN_HEIGHT.id(), Integer.toString(BaseUIUtil.getScreenHeight(context)));
            params.put(Analytics.Param.SCREEN_WIDTH.id(), Integer.toString(BaseUIUtil.getScreenWidth(context)));
            params.put(Analytics.Param.SCREEN_DENSITY.id(), Float.toString(BaseUIUtil.getScale()));
            params.put(Analytics.Param.LAUNCHER_NAME.id(), BaseUIUtil.getHomePackageName(context));
            Analytics.logEvent(Analytics.Event.CRASH, ex, params);
            
            platform.onCrash(true, false, false);
        } finally {
	        // Runs even if reporting throws, so the restart or fallback always happens.
	        handleFallback(thread, ex);
        }
    }
}
