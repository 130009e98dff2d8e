/*
 * Starts an upload of the crash log when a crash is detected, but only if extended logging is
 * enabled and an activity is current.
 */
package atws.shared.app;

import android.app.Activity;
import android.view.View;

import atws.shared.log.Uploader;
import atws.shared.persistent.AppConfig;
import app.navigation.DialogFactory;
import reporting.CrashMonitor;
import resources.StringIds;
import app.resources2.ResourceStrings;

public class CrashLogUploader implements CrashMonitor.Listener {

    @Override
    public void onCrashDetected() {
        uploadCrashLogAsync();
    }

    private void uploadCrashLogAsync() {
        if (!AppConfig.instance.isExtendedLog())
            return;

        final Activity a = DialogFactory.getCurrentActivity();
        if (a == null)
            return;
        View v = a.getWindow().getDecorView();
        if (v != null) {
            // Posting to the decor view runs the upload on the UI thread 200 milliseconds later,
            // with the activity captured now.
            v.postDelayed(new Runnable() {
                public void run() {
                    Uploader.startUpload(a,
                            true, false, ResourceStrings.get(StringIds.crashReportDescription),
                            Uploader.LogType.CRASH, null, null);
                }
            }, 200L);
        }
    }
}
