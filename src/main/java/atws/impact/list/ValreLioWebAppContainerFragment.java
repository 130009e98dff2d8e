/*
 * Container fragment whose child web app is a ValreLioWebAppFragment.
 */
package atws.impact.list;

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import atws.impact.lens.imp.ImpactImpLensContainerFragment;
import app.impact4.AccountImpactSubscription;

public final class ValreLioWebAppContainerFragment
        extends ImpactImpLensContainerFragment {

    @Override
    public ImpLensWebAppFragment<AccountImpactSubscription> createChildWebAppFragment() {
        ValreLioWebAppFragment fragment = new ValreLioWebAppFragment();
        // The child gets this container's own arguments bundle, so whatever the container was
        // started with also reaches the web app.
        fragment.setArguments(getArguments());
        return fragment;
    }
}
