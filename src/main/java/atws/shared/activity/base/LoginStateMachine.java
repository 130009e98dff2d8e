package atws.shared.activity.base;

/**
 * The steps of a login: the login manager keeps its current step as a State, and leaving the
 * login (back on the authentication screen) cancels that step.
 */
public final class LoginStateMachine {

    private LoginStateMachine() {
    }

    /**
     * One step of the login; cancel() abandons it.
     */
    public interface State {
        void cancel();
    }
}
