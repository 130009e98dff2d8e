package atws.activity.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.shared.activity.base.BaseSubscription;

import utils.Logger2;

/**
 * Ties a fragment's lifecycle to its subscription. The fragment forwards its callbacks here:
 * attachSubscription (attach), onFragmentResume (resume), onSaveState (pause), onFragmentPause
 * (save instance state), onFragmentDestroy (stop), detachSubscriptionFromFragment (destroy) and
 * onCreateFragment (detach).
 */
public class FragmentLogic {

    private final FragmentHost m_fragment;

    private BaseSubscription m_attachedSubscription;

    private boolean m_boundToSubscription;

    public FragmentLogic(FragmentHost fragment) {
        m_fragment = fragment;
    }

    public FragmentHost fragment() {
        return m_fragment;
    }

    /**
     * Logs a lifecycle step of the fragment when full logging is on.
     */
    public static void logFragmentState(Fragment fragment, String methodName) {
        Logger2.log(fragment.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(fragment)) + "." + methodName);
    }

    /**
     * A manager that is gone or has saved its state must not run transactions.
     */
    public static boolean isManagerSafe(FragmentManager fragmentManager) {
        return fragmentManager != null && !fragmentManager.isDestroyed() && !fragmentManager.isStateSaved();
    }

    /**
     * The activity of an added fragment, or null when it is missing, finishing or destroyed.
     */
    public static FragmentActivity getSafeActivity(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null || !fragment.isAdded() || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    public static Activity getActivityIfSafe(Fragment fragment) {
        return getSafeActivity(fragment);
    }

    /**
     * Whether the subscription may call into the fragment. By default only while the fragment has a
     * safe activity.
     */
    public boolean isFragmentSafeForDelegate() {
        Fragment fragment = m_fragment.getFragment();
        return fragment != null && getSafeActivity(fragment) != null;
    }

    public FragmentActivity getSafeFragmentActivity() {
        Fragment fragment = m_fragment.getFragment();
        if (fragment == null) {
            return null;
        }
        if (isFragmentSafeForDelegate()) {
            return fragment.getActivity();
        }
        return null;
    }

    /**
     * Runs the task on the main thread while the fragment is safe. Returns false when it was dropped.
     */
    public boolean runOnUiThreadSafe(final Runnable task) {
        final FragmentActivity activity = getSafeFragmentActivity();
        if (activity == null) {
            return false;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getSafeFragmentActivity() != null) {
                    task.run();
                }
            });
        }
        return true;
    }

    /**
     * Finds the subscription of the fragment; it is bound to the fragment while the fragment is
     * resumed.
     */
    public void attachSubscription() {
        BaseSubscription subscription = m_fragment.getSubscription();
        if (subscription != null && subscription != m_attachedSubscription) {
            if (m_boundToSubscription) {
                unbind();
            }
            m_attachedSubscription = subscription;
        }
    }

    private void bind() {
        BaseSubscription subscription = m_attachedSubscription;
        if (subscription == null || m_boundToSubscription) {
            return;
        }
        m_boundToSubscription = true;
        if (m_fragment instanceof ActivityHost) {
            subscription.bindFragment((ActivityHost) m_fragment);
        } else {
            subscription.onBindToHost(m_fragment);
            if (m_fragment instanceof SectionFragment) {
                subscription.onFragmentAttached((SectionFragment) m_fragment);
            }
        }
    }

    private void unbind() {
        BaseSubscription subscription = m_attachedSubscription;
        if (subscription == null || !m_boundToSubscription) {
            return;
        }
        m_boundToSubscription = false;
        if (m_fragment instanceof ActivityHost) {
            subscription.unbindFragment((ActivityHost) m_fragment);
        } else {
            if (m_fragment instanceof SectionFragment) {
                subscription.onFragmentDetached((SectionFragment) m_fragment);
            }
            subscription.onUnbindFromHost(m_fragment);
        }
    }

    /**
     * Resume: the fragment is bound to its subscription, so data reaches it, the subscription gets
     * the fragment back (onResult: it attaches its views and tables), then the resume action runs.
     */
    public void onFragmentResume() {
        attachSubscription();
        bind();
        BaseSubscription subscription = m_attachedSubscription;
        if (subscription != null) {
            subscription.onResult(m_fragment);
        }
        performAction();
    }

    /**
     * The action of a resume: the subscription becomes active and subscribes what it does not hold.
     */
    public void performAction() {
        BaseSubscription subscription = m_attachedSubscription;
        if (subscription != null) {
            subscription.onResume();
        }
    }

    public void performActionForced() {
        performAction();
    }

    /**
     * Pause: the subscription stops delivering to the fragment and unsubscribes.
     */
    public void onSaveState() {
        BaseSubscription subscription = m_attachedSubscription;
        unbind();
        if (subscription != null) {
            subscription.onPause();
        }
    }

    /**
     * Save of the instance state (or pause): the subscription lets go of the fragment's views
     * (onPreResult), which it gets back at the next resume.
     */
    public void onFragmentPause() {
        BaseSubscription subscription = m_attachedSubscription;
        if (subscription != null) {
            subscription.onPreResult(m_fragment);
        }
    }

    /**
     * Stop: nothing more; the fragment was let go at its pause.
     */
    public void onFragmentDestroy() {
    }

    /**
     * Destroy: the fragment is unbound, and a fragment removed for good (not recreated for a
     * configuration change) ends its subscription.
     */
    public void detachSubscriptionFromFragment() {
        BaseSubscription subscription = m_attachedSubscription != null ? m_attachedSubscription : m_fragment.getSubscription();
        if (subscription == null) {
            return;
        }
        unbind();
        Fragment fragment = m_fragment.getFragment();
        Activity activity = fragment != null ? fragment.getActivity() : null;
        boolean changingConfigurations = activity != null && activity.isChangingConfigurations();
        if (!changingConfigurations && (fragment == null || fragment.isRemoving() || activity == null || activity.isFinishing())) {
            subscription.cleanup(m_fragment);
        }
        m_attachedSubscription = null;
    }

    /**
     * Detach: the fragment lets go of its subscription.
     */
    public void onCreateFragment() {
        unbind();
        m_attachedSubscription = null;
    }
}
