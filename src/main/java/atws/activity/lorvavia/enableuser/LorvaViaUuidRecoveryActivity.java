/*
 * Opens the device id recovery screen with the fromApp flag in its intent. The intent's extras
 * become the host fragment's arguments, where the controller reads its title.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.Intent;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaStandInHostFragment;

/**
 * Recovers the authenticator's device id. Plain stand-in: the authenticator service is not on this host, so the screen shows
 * LorvaViaStandInHostFragment's single page.
 */
public class LorvaViaUuidRecoveryActivity extends LorvaViaActivity<LorvaViaStandInHostFragment> {

    /**
     * The same key string as in the other enable-user screens.
     */
    public static final String FROM_APP = "atws.activity.lorvavia.fromApp";

    public static Intent createStartIntent(Context context, boolean fromApp) {
        return new Intent(context, LorvaViaUuidRecoveryActivity.class).putExtra(FROM_APP, fromApp);
    }

    public static void startLorvaViaUuidRecoveryActivity(Context context, boolean fromApp) {
        Intent intent = createStartIntent(context, fromApp);
        // Needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public LorvaViaStandInHostFragment createHostFragment() {
        LorvaViaStandInHostFragment fragment = new LorvaViaStandInHostFragment();
        // Without these arguments the page would have no title.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
