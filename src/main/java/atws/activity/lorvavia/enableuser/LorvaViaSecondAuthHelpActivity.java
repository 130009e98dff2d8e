package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.Intent;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaStandInHostFragment;

/**
 * Helps with the second factor of the login. Plain stand-in: the authenticator service is not on this host, so the screen shows
 * LorvaViaStandInHostFragment's single page.
 */
public class LorvaViaSecondAuthHelpActivity extends LorvaViaActivity<LorvaViaStandInHostFragment> {

    @Override
    public LorvaViaStandInHostFragment createHostFragment() {
        LorvaViaStandInHostFragment fragment = new LorvaViaStandInHostFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
