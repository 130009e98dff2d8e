/*
 * Turns the gateway's login reply into calls on a DebugFlags delegate: failures and timeouts
 * become onError with their text, a reply with SESSION_MODE 2 and no FAILURE becomes
 * onCompetingSession, and every other reply becomes onFailure with the AUTH_DATA text.
 */
package login;

import messages.FixMessage;
import strings.AppStrings;
import subscription.BaseSubscriber;
import app.tagging.FieldTags;

public class LoginResponseHandler2 extends BaseSubscriber {

    public final DebugFlags delegate;

    public LoginResponseHandler2(DebugFlags loginEventListener) {
        delegate = loginEventListener;
    }

    @Override
    public void onFail(final String resp) {
        delegate.onError(resp);
    }

    @Override
    public void onTimeout() {
        delegate.onError(AppStrings.get(AppStrings.LOGIN_TIMEOUT));
    }

    @Override
    public void onMessage(FixMessage serverMsg) {
        final Integer competingDecimal = FieldTags.SESSION_MODE.get(serverMsg.getFields());

        // A missing SESSION_MODE, or any value other than 2, also goes to the failure branch.
        if (!FieldTags.FAILURE.isSet(serverMsg.getFields())
            && competingDecimal != null && competingDecimal == 2) {
            delegate.onCompetingSession();
        } else {
            final String errMessage = serverMsg.getFields().getString(FieldTags.AUTH_DATA.getId());
            delegate.onFailure(errMessage);
        }
    }

}
