package app.navigation;

import android.app.Activity;

import atws.shared.activity.base.ActivityFinishCallback;

import utils.ObjectFilter;

/**
 * Opens an activity by class or a fragment by filter, reporting back through a finish callback.
 */
public interface ActivityOpener {
    /**
     * Both methods report back through finishCallback. openFragment picks its target by
     * ObjectFilter rather than by class.
     */
    void openActivity(Activity fromActivity, Class targetActivityClass, ActivityFinishCallback finishCallback);
    void openFragment(Activity fromActivity, ObjectFilter openFilter, ActivityFinishCallback finishCallback);
}
