package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.main.RootContainerActivity;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;

/**
 * Base of the app's screen fragments, hosted by a BaseActivity. The fragment initializes only while
 * its activity's state allows it.
 */
public abstract class BaseFragment<T extends BaseSubscription> extends SharedBaseFragment<T> {

    /**
     * The state of the hosting BaseActivity; null, so nothing is initialized, for any other host.
     */
    @Override
    public ActivityStateMask activityStateMask() {
        BaseActivity<?> activity = getBaseActivity();
        return activity != null ? activity.states() : null;
    }

    public BaseActivity<?> getBaseActivity() {
        Activity activity = getActivityEarly();
        return activity instanceof BaseActivity ? (BaseActivity<?>) activity : null;
    }

    /**
     * The root container is told when its own root fragment resumes.
     */
    @Override
    public void notifyRootContainerIfNeeded() {
        Activity activity = getActivity();
        if (activity instanceof RootContainerActivity && this instanceof RootContainerActivity.RootFragment) {
            ((RootContainerActivity) activity).onFragmentResumed((RootContainerActivity.RootFragment) this);
        }
    }

    /**
     * The fragment gets the wide screen frame unless its activity shows all its content narrow.
     */
    @Override
    public boolean activitySupportsWideScreen() {
        Activity activity = getActivity();
        return !(activity instanceof BaseActivity && !((BaseActivity<?>) activity).supportsWideScreen());
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    /**
     * Runs the task on the main thread while the fragment has an activity; otherwise it is dropped.
     * @return true when the task was posted, false when it was dropped
     */
    public boolean runOnUiThread(Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
            return true;
        }
        return false;
    }
}
