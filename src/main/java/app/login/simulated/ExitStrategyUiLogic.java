package app.login.simulated;

import app.bridge.ConnectionClient;
import app.bridge.LoginSubscription;

/**
 * The login handler of the impact build. The login flow is LoginSubscription's, whose impact
 * branches (impact login screens, impact user info, simulated login) apply in this build.
 */
public class ExitStrategyUiLogic extends LoginSubscription {

    public ExitStrategyUiLogic(ConnectionClient controller) {
        super(controller);
    }
}
