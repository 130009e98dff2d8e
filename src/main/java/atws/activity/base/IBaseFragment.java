package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.bulletin.BulletinsMessageHandler;

/**
 * What a screen activity asks of the fragment it hosts: the fragment itself, its subscription, its
 * dialogs and the results and bulletins forwarded to it.
 */
public interface IBaseFragment extends FeedbackAware {

    /**
     * The hosted androidx fragment; an implementing Fragment is its own fragment.
     */
    default Fragment getFragment() {
        return this instanceof Fragment ? (Fragment) this : null;
    }

    BaseSubscription getSubscription();

    boolean onPrepareDialog(int id, Dialog dialog, Bundle args);

    default Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        return null;
    }

    default boolean onBulletinsUpdated(BulletinsMessageHandler bulletinsMessageHandler) {
        return false;
    }

    default void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    }

    default void storagePermissionsChanged(boolean isStorageWriteEnabled) {
    }

    default void beforeThreeDotMenuAction() {
    }

    /**
     * By default reports success without reconfiguring anything.
     */
    default boolean reconfigureIfNeeded(FragmentActivity activity, Bundle keepBundle) {
        return true;
    }
}
