/*
 * Opens a locally stored web-app file as a titled web page once the owner's host has an activity,
 * then marks the action complete.
 */
package atws.shared.activity.base;

import android.app.Activity;

import atws.shared.persistent.SharedPersistentStorage;

public class ActivityRetryTask extends ActivityHost.ActivityAction {

    private final ActivityOwner owner;

    private final String fileName;
    private final String pageTitle;

    ActivityRetryTask(ActivityOwner targetActivity, ActivityHost targetHost, boolean log, String fileName, String pageTitle) {
        // The qualified super call binds this inner ActivityAction subclass to targetHost.
        targetHost.super(log);
        this.owner = targetActivity;
        this.fileName = fileName;
        this.pageTitle = pageTitle;
    }

    @Override
    public void onActivityReady() {
        Activity activity = ActivityOwner.getHost(owner).activity();
        // With no activity yet, nothing is opened and complete() is not called.
        if (activity != null) {
            String uri = SharedPersistentStorage.getInstance().getWebAppFileUri(fileName);

            ActivityOwner.getHost(owner).openWebPage(activity, uri, false, pageTitle, null);

            complete();
        }
    }

    @Override
    public void onActivityGone() {
    }

}
