package atws.shared.persistent;

import android.app.Activity;
import android.app.Dialog;

import app.alert.MtaIntroDialog;

import atws.shared.msg.FeatureIntroDialogFragment;

import encoding.MessageHolder;

/**
 * The feature intros: each keeps whether it is still to be shown and when it was last shown (stored by
 * {@link FeatureIntroStorage} in the shared storage). The intros with a dialog are shown by the FeatureIntroManager,
 * the highest priority first; the others are shown by their screens, which only read and mark their state.
 */
public enum FeatureIntro {
    MTA(55, 10),
    SYNC_WATCHLIST_REMIND(0, 5),
    MOBILE_TOUR_VIDEO(0, 1);

    public enum State {
        STATE_INITIAL,
        STATE_TO_BE_SHOWN,
        STATE_SHOWN;

        public boolean isShown() {
            return this == STATE_SHOWN;
        }
    }

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final int m_dialogId;
    private final int m_priority;
    private volatile State m_state = State.STATE_INITIAL;
    private volatile long m_lastShown;

    FeatureIntro(int dialogId, int priority) {
        m_dialogId = dialogId;
        m_priority = priority;
    }

    public State state() {
        return m_state;
    }

    public void state(State state) {
        m_state = state;
    }

    public long lastShown() {
        return m_lastShown;
    }

    public void lastShown(long time) {
        m_lastShown = time;
    }

    public boolean isShown() {
        return m_state.isShown();
    }

    /** The intro was seen: it is not shown again. */
    public void markShown() {
        m_state = State.STATE_SHOWN;
        m_lastShown = System.currentTimeMillis();
        save();
    }

    /** The user put the intro off: it is shown again later. */
    public void showLater() {
        m_state = State.STATE_TO_BE_SHOWN;
        m_lastShown = System.currentTimeMillis();
        save();
    }

    private static void save() {
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        if (storage != null) {
            storage.save();
        }
    }

    public boolean wasShownLessThan24hAgo() {
        return m_lastShown > 0 && System.currentTimeMillis() - m_lastShown < DAY_MS;
    }

    /** Intros with a dialog wait a day after another intro was shown. */
    public boolean need24HourWait() {
        return m_dialogId != 0;
    }

    public int priority() {
        return m_priority;
    }

    /** Only the intros with a dialog of their own are shown by the intro manager. */
    public boolean canBeShown() {
        return m_dialogId != 0;
    }

    public int getDialogId() {
        return m_dialogId;
    }

    /** The intro's full-screen dialog, when it has one (none has so far: they use {@link #getDialog}). */
    public FeatureIntroDialogFragment getDialogFragment() {
        return null;
    }

    public Dialog getDialog(Activity activity) {
        return this == MTA ? new MtaIntroDialog(activity) : null;
    }

    /** A new user needs no intro of what is new to others: nothing else to set. */
    public void applyDefaultsForNewUser() {
    }

    public void applyDefaultsForUpgradeUser() {
    }

    /** Name, state and last shown time, as {@link FeatureIntroStorage} stores them. */
    public String encode() {
        MessageHolder m = new MessageHolder();
        m.setString(1, name());
        m.setString(2, m_state.name());
        m.setLong(3, m_lastShown);
        return m.encode();
    }

    public void init(MessageHolder message) {
        try {
            m_state = State.valueOf(message.getString(2));
        } catch (RuntimeException e) {
            m_state = State.STATE_INITIAL;
        }
        m_lastShown = message.getLong(3);
    }
}
