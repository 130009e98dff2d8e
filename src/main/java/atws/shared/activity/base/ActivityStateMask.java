package atws.shared.activity.base;

import android.app.Activity;
import android.util.Log;

/**
 * The life cycle state of an activity as a set of flags: created, resumed (visible), paused, instance state saved,
 * finishing and destroyed. The activity sets them from its callbacks; dialogs and subscriptions read them to know
 * whether UI may be shown now.
 */
public class ActivityStateMask {

    public static long CREATED_MASK = 0x0001;
    public static long RESUMED_MASK = 0x0002;
    public static long PAUSED_MASK = 0x0004;
    public static long SAVED_MASK = 0x0008;
    public static long DESTROYED_MASK = 0x0010;
    public static long FINISHED_MASK = 0x0020;

    private final Activity m_activity;
    private volatile long m_flags;

    public ActivityStateMask(Activity activity) {
        m_activity = activity;
    }

    public Activity activity() {
        return m_activity;
    }

    // ------------------------------------------------------------------ flags

    public boolean hasFlag(long flag) {
        return (m_flags & flag) != 0;
    }

    public synchronized void addFlag(long flag) {
        m_flags |= flag;
    }

    public synchronized void removeFlag(long flag) {
        m_flags &= ~flag;
    }

    public void logStateChange(String stateName) {
        Log.d("ActivityStateMask", "New state for " + m_activity + " is:" + stateName + ". States: " + this);
    }

    // ------------------------------------------------------------------ transitions

    public void setCreated() {
        addFlag(CREATED_MASK);
        removeFlag(SAVED_MASK | DESTROYED_MASK);
        logStateChange("Created");
    }

    public void create() {
        setCreated();
    }

    /** Resumed: visible, no longer paused, and the saved state is left behind. */
    public void setResumed() {
        addFlag(RESUMED_MASK);
        removeFlag(PAUSED_MASK | SAVED_MASK);
        logStateChange("Resumed");
    }

    public void resume() {
        setResumed();
    }

    public void setPaused() {
        addFlag(PAUSED_MASK);
        removeFlag(RESUMED_MASK);
        logStateChange("Paused");
    }

    public void pause() {
        setPaused();
    }

    public void setSaved() {
        addFlag(SAVED_MASK);
        logStateChange("Saved");
    }

    public void save() {
        setSaved();
    }

    public void setFinishing() {
        addFlag(FINISHED_MASK);
        logStateChange("Finishing");
    }

    public void finish() {
        setFinishing();
    }

    public void setDestroyed() {
        addFlag(DESTROYED_MASK);
        removeFlag(RESUMED_MASK);
        logStateChange("Destroyed");
    }

    public void destroy() {
        setDestroyed();
    }

    /** Forgets every state (a new instance of the screen starts over). */
    public synchronized void remove() {
        m_flags = 0;
    }

    // ------------------------------------------------------------------ queries

    public boolean isCreated() {
        return hasFlag(CREATED_MASK);
    }

    public boolean isResumed() {
        return hasFlag(RESUMED_MASK);
    }

    /** onCreate has run (the screen may have moved on since: create is not undone by pause or destroy). */
    public boolean passedCreate() {
        return isCreated();
    }

    public boolean isVisible() {
        return isResumed();
    }

    public boolean isActive() {
        return isResumed();
    }

    public boolean isPaused() {
        return hasFlag(PAUSED_MASK);
    }

    /** Not shown: paused, or not resumed yet. */
    public boolean isBackground() {
        return !isResumed();
    }

    public boolean isSaved() {
        return hasFlag(SAVED_MASK);
    }

    public boolean isSaveInstanceState() {
        return isSaved();
    }

    public boolean isStateSaved() {
        return isSaved();
    }

    public boolean isInSavedState() {
        return isSaved();
    }

    public boolean isFinished() {
        return hasFlag(FINISHED_MASK) || (m_activity != null && m_activity.isFinishing());
    }

    public boolean isFinishing() {
        return isFinished();
    }

    public boolean isDestroyed() {
        return hasFlag(DESTROYED_MASK);
    }

    /** The activity lives and may show UI: created, not destroyed, not finishing. */
    public boolean isValid() {
        return isCreated() && !isDestroyed() && !isFinished();
    }

    /** Fragments and dialogs may be set up: the activity is valid and its state is not saved yet. */
    public boolean isValidForInit() {
        return isValid() && !isSaved();
    }

    /** Like isValid, but logs why when it is not. */
    public boolean check() {
        boolean valid = isValid();
        if (!valid) {
            Log.w("ActivityStateMask", "Activity " + m_activity + " is not valid: " + this);
        }
        return valid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isCreated()) {
            sb.append("created ");
        }
        if (isResumed()) {
            sb.append("resumed ");
        }
        if (isPaused()) {
            sb.append("paused ");
        }
        if (isSaved()) {
            sb.append("save instance ");
        }
        if (hasFlag(FINISHED_MASK)) {
            sb.append("finishing ");
        }
        if (isDestroyed()) {
            sb.append("destroyed ");
        }
        return sb.toString();
    }
}
