/*
 * Lens web app fragment for account impact subscriptions that reports a fixed logger name and
 * returns an empty title string.
 */
package atws.impact.list;

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import app.impact4.AccountImpactSubscription;

public final class ValreLioWebAppFragment
        extends ImpLensWebAppFragment<AccountImpactSubscription> {

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String loggerName() {
        return "ValreLioWebAppFragment";
    }
}
