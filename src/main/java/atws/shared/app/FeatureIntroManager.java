/*
 * Shows at most one feature intro per check and delays binding the activity to the connection
 * controller's app listener while an intro is up. checkIntro binds straight away when the intent
 * has no extras or the check already ran, but only if the listener is active. When an intro is
 * shown as a managed dialog, its dismissal binds instead. The checked flag keeps the check to one
 * run until reset clears it, and one static instance holds this state.
 */
package atws.shared.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import atws.activity.base.ActivityUiHost;
import atws.shared.msg.FeatureIntroDialogFragment;
import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.FeatureIntroStorage;
import atws.shared.persistent.SharedPersistentStorage;

public class FeatureIntroManager
{
    public static FeatureIntroManager instance = new FeatureIntroManager();
    
    public FeatureIntro currentIntro;
    public boolean checked;
    
    public final control.StateCallback getController() {
        return control.ConnectionController.getInstance().getAppListener();
    }
    
    public void checkIntro(Activity activity, Intent intent) {
        boolean wrongIntent = intent == null || intent.getExtras() == null;
        if (wrongIntent || checked) {
            if (getController().isActive())
                getController().bindActivity((ActivityUiHost)activity);
            return;
        }
        
        // With the skip extra set, nothing is checked and nothing is bound, and checked stays
        // false, so a later call can still show the intro.
        boolean noCheck = intent.getExtras().getBoolean("atws.skip_check.feature.intro", false);
        if (!noCheck && !showIntroIfNeeded(activity))
            getController().bindActivity((ActivityUiHost)activity);
    }
    
    public final boolean showIntroIfNeeded(Activity activity)
    {
        boolean result = false;
        
        if (checked)
            return result;

        checked = true;
        
        FeatureIntro top = FeatureIntroStorage.getInstance().getTopFeatureIntro2();
        if (top != null) {
            // currentIntro is kept even when the dialog id is 0; createDialog and markShown read
            // it.
            int showDialogId = (currentIntro = top).getDialogId();
            if (showDialogId != 0) {
                FeatureIntroDialogFragment dialog = currentIntro.getDialogFragment();
                if (dialog != null) {
                    if (activity instanceof FullscreenDialogHost) {
                        markShown();
                        ((FullscreenDialogHost)activity).showFullscreenDialog(dialog);
                    } else {
                        // An activity that cannot host the fragment leaves the intro unshown, so a
                        // false result lets checkIntro bind immediately.
                        showDialogId = 0;
                    }
                } else {
                    // A managed dialog is later built through createDialog with this id, and it is
                    // marked as shown there.
                    activity.showDialog(showDialogId);
                }
            }
            // The result depends on a non-zero dialog id, cleared above when the fragment cannot
            // be hosted. A true result tells checkIntro not to bind yet.
            if (showDialogId != 0)
                result = true;
        }
        
        return result;
    }

    /**
     * Returns a dialog only for the current intro's id. Its dismissal binds the activity that
     * checkIntro left unbound.
     */
    public Dialog createDialog(int id, final Activity activity)
    {
        if (currentIntro != null && currentIntro.getDialogId() == id) {
            Dialog dialog = currentIntro.getDialog(activity);
            if (dialog != null) {
                markShown();
                dialog.setOnDismissListener( di -> onDialogDismissed(activity, di));
            }
            return dialog;
        }
        
        return null;
    }
    
    public final void onDialogDismissed(Activity activity, DialogInterface dialog)
    {
        getController().bindActivity((ActivityUiHost)activity);
    }
    
    /**
     * Requires currentIntro to be set. It saves the shown state and the current time to shared
     * storage straight away.
     */
    public final void markShown()
    {
        currentIntro.state(FeatureIntro.State.STATE_SHOWN);
        currentIntro.lastShown(System.currentTimeMillis());
        SharedPersistentStorage.getInstance().save();
    }

    public void reset()
    {
        checked = false;
    }
}
