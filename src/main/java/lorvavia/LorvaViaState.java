package lorvavia;

import android.content.Context;

import atws.app.TwsApp;

/**
 * The state of the user's authenticator on this device as its controller last reported
 * it; null while it is not set up. The feature checks (AllowedFeatures) and the direct debit
 * screens read it.
 */
public class LorvaViaState {

    private static final LorvaViaState INSTANCE = new LorvaViaState();

    private volatile Object m_state;

    public static LorvaViaState instance() {
        return INSTANCE;
    }

    /** The current state; null while the authenticator is not set up. */
    public Object state() {
        return m_state;
    }

    public void setState(Object state) {
        m_state = state;
    }

    public void clear() {
        m_state = null;
    }

    public static Object current() {
        return INSTANCE.state();
    }

    public static boolean isActive() {
        return INSTANCE.state() != null;
    }

    /** The app's text of the string resource of that name; the name itself when there is none. */
    public static String getString(String name) {
        Context context = TwsApp.getInstance();
        if (context == null) {
            return name;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : name;
    }

    /** The outcome of an authenticator operation (for example a customer verification). */
    public static class Result {
        private final boolean m_failed;
        private final String m_message;

        public Result(boolean failed, String message) {
            m_failed = failed;
            m_message = message;
        }

        public static Result success() {
            return new Result(false, null);
        }

        public static Result failure(String message) {
            return new Result(true, message);
        }

        public boolean isFailed() {
            return m_failed;
        }

        /** The error text of a failed operation. */
        public String getMessage() {
            return m_message;
        }

        @Override
        public String toString() {
            return m_failed ? "failed: " + m_message : "ok";
        }
    }
}
