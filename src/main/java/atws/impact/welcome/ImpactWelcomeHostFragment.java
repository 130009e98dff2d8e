/*
 * Hosts the Impact Welcome screen by handing the LorvaVia host an ImpactWelcomeController built
 * from the fragment's arguments, the fragment itself and its host id.
 */
package atws.impact.welcome;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import impact.ImpactWelcomeModel;

/**
 * Host fragment for the Impact Welcome screen.
 */
public final class ImpactWelcomeHostFragment extends LorvaViaHostFragment<ImpactWelcomeController, ImpactWelcomeModel> {

    @Override
    public ImpactWelcomeController createController(Bundle args, int hostId) {
        return new ImpactWelcomeController(args, this, hostId);
    }
}
