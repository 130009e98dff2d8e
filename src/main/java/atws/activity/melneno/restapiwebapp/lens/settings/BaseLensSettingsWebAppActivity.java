/*
 * Base activity for lens settings web apps. It turns off the feature intro and the trade
 * launchpad, uses a title layout with a back button, and limits when the bottom sheet may show.
 * Closing waits until pending region defaults are synced, and a progress dialog stays up until the
 * sync reports back.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.ui.ProgressDialogFragment;

import cqe.CqeMessage;

import db.UserApplicationContext;

public abstract class BaseLensSettingsWebAppActivity<Frag extends BaseLensSettingsWebAppFragment> extends RestWebAppActivity<Frag> {

    @Override
    public abstract Frag createFragment();

    @Override
    public boolean allowFeatureIntro() {
        return false;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean allowToShowBottomSheet(UserApplicationContext c) {
        // Only a CqeMessage context is ever blocked, and only when the first-time intent flag is
        // true; for example, a CqeMessage with the flag set gives false, and any other context
        // gives true.
        boolean wasShownFirstTime = getIntent().getBooleanExtra("atws.activity.melneno.restapiwebapp.impactdashboard.firsttimeuser", false);
        return !(c instanceof CqeMessage) || !wasShownFirstTime;
    }

    @Override
    public void finishWebAppActivity() {
        // Stops a second finish, or work on an activity that is already gone.
        if (states().isDestroyed() || isFinishing()) {
            return;
        }
        // Pending region defaults are stored first; a progress dialog is shown until that is done
        if (WatchlistToCcpStorageMgr.regionDefaultsPending) {
            ProgressDialogFragment progressDialog = new ProgressDialogFragment();
            progressDialog.init(false, null);
            // The dialog is attached to the fragment's child fragment manager, so the fragment
            // must exist at this point.
            progressDialog.show(fragment().getFragment().getChildFragmentManager(), "PROGRESS");
            WatchlistToCcpStorageMgr.syncRegionDefaultsIfPending(new WatchlistToCcpStorageMgr.SetupResultListener() {
                @Override
                public void onNothingApplied() {
                    // The sync callback can arrive after the activity has been destroyed or
                    // started finishing, so the guard is repeated before the dialog is dismissed.
                    if (states().isDestroyed() || isFinishing()) {
                        return;
                    }
                    progressDialog.dismiss();
                    // The qualified super call skips this override; a plain call would run the
                    // pending check again.
                    BaseLensSettingsWebAppActivity.super.finishWebAppActivity();
                }

                @Override
                public void onApplied() {
                    // Same steps as onNothingApplied: whatever the sync result, the dialog closes
                    // and the activity finishes.
                    if (states().isDestroyed() || isFinishing()) {
                        return;
                    }
                    progressDialog.dismiss();
                    BaseLensSettingsWebAppActivity.super.finishWebAppActivity();
                }
            });
        } else {
            super.finishWebAppActivity();
        }
    }
}
