package atws.impact.lens.imp;

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector;
import app.impact4.AccountImpactSubscription;

/**
 * The impact build's container for an impact lens web app (ImpLensWebAppFragment), with the account
 * chooser panels of ImpactContainerForWebAppWithAccountSelector; subclasses create the child.
 */
public abstract class ImpactImpLensContainerFragment
        extends ImpactContainerForWebAppWithAccountSelector<ImpLensWebAppFragment<AccountImpactSubscription>> {
}
