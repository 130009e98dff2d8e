/*
 * Starts the enable-user screen with the fromApp flag in the intent. The intent's extras become
 * the host fragment's arguments.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaStandInHostFragment;

/**
 * Enables the authenticator for the user. Plain stand-in: the authenticator service is not on this host, so the screen shows
 * LorvaViaStandInHostFragment's single page.
 */
public class LorvaViaEnableUserActivity extends LorvaViaActivity<LorvaViaStandInHostFragment> {

    /**
     * The same key string as in LorvaViaRecoveryActivity and LorvaViaUuidRecoveryActivity.
     */
    public static final String FROM_APP = "atws.activity.lorvavia.fromApp";

    public static Intent createStartIntent(Context context, boolean fromApp) {
        return new Intent(context, LorvaViaEnableUserActivity.class).putExtra(FROM_APP, fromApp);
    }

    public static void startLorvaViaEnableUserActivity(Fragment fragment, boolean fromApp) {
        // requireContext throws if the fragment is not attached.
        fragment.startActivity(createStartIntent(fragment.requireContext(), fromApp));
    }

    public static void startLorvaViaEnableUserActivity(Context context, boolean fromApp) {
        Intent intent = createStartIntent(context, fromApp);
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public LorvaViaStandInHostFragment createHostFragment() {
        LorvaViaStandInHostFragment fragment = new LorvaViaStandInHostFragment();
        // All extras are passed on, so the fragment's controller finds its title under TITLE_ID.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
