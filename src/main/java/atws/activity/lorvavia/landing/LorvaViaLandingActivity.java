package atws.activity.lorvavia.landing;

import android.content.Context;
import android.content.Intent;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaStandInHostFragment;

/**
 * The authenticator's landing screen. Plain stand-in: the authenticator service is not on this host, so the screen shows
 * LorvaViaStandInHostFragment's single page.
 */
public class LorvaViaLandingActivity extends LorvaViaActivity<LorvaViaStandInHostFragment> {

    @Override
    public LorvaViaStandInHostFragment createHostFragment() {
        LorvaViaStandInHostFragment fragment = new LorvaViaStandInHostFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
