/*
 * Adapts ActivityStateMask to a fragment by adding an attached flag and keeping the fragment for
 * log messages. The activity-only finished state and check throw IllegalArgumentException.
 */
package atws.shared.activity.base;

import androidx.fragment.app.Fragment;

import utils.Logger2;

/**
 * State mask tracking the lifecycle states of a Fragment.
 */
public class FragmentStateMask extends ActivityStateMask {

    @Override
    public void finish() {
        throw new IllegalArgumentException("Finished state is not applicable to Fragment");
    }

    @Override
    public boolean isFinished() {
        throw new IllegalArgumentException("Finished state is not applicable to Fragment");
    }

    @Override
    public boolean check() {
        throw new IllegalArgumentException("Check is not applicable to Fragment");
    }

    /**
     * This bit is tested and toggled by isAttached, attach and detach through the inherited flag
     * helpers.
     */
    public static long ATTACHED_MASK = 0x0040;
    public Fragment fragment;

    public FragmentStateMask(Fragment fragment) {
        // No activity is passed to the base mask; the fragment is kept here instead.
        super(null);
        this.fragment = fragment;
    }

    @Override
    public void logStateChange(String stateName) {
        Logger2.logDebug("FragmentStateMask. New state for " + fragment
                + " is:" + stateName + ". States: " + toString());
    }

    @Override
    public String toString() {
        // Lists the set states in a fixed order, each followed by a space. With no state set the
        // result is an empty string.
        StringBuilder sb = new StringBuilder();
        if (isAttached())
            sb.append("attached ");
        if (isCreated())
            sb.append("created ");
        if (isPaused())
            sb.append("paused ");
        if (isVisible())
            sb.append("visible ");
        if (isSaveInstanceState())
            sb.append("save instance ");
        if (isDestroyed())
            sb.append("destroyed ");
        return sb.toString();
    }

    public boolean isAttached() {
        return hasFlag(ATTACHED_MASK);
    }

    public void attach() {
        addFlag(ATTACHED_MASK);
        logStateChange("Attached");
    }

    public void detach() {
        removeFlag(ATTACHED_MASK);
        logStateChange("Detached");
        // The reference is dropped after logging, so the detach message still names the fragment
        // but later messages show null.
        fragment = null;
    }
}
