/*
 * Contract for a screen that hosts UI, combining SectionFragment, FeedbackAware and
 * SubscriptionHost. Most methods have defaults, so a host overrides only what differs: no
 * subscription key, no saved state, no dialogs, an empty telemetry component, and the three-dot
 * menu, notifications and global search all allowed.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.TwsToolbar;

import telemetry.TelemetryAppComponent;

public interface ActivityHost extends SectionFragment, FeedbackAware, SubscriptionHost {

    Activity getActivity();

    Activity getActivityIfSafe();

    BaseSubscription getSubscription();

    /** The key of the host's own subscription; a host that keeps none has NONE. */
    default BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return BaseSubscription.SubscriptionKey.NONE;
    }

    boolean onPrepareDialog(int id, Dialog dialog, Bundle args);

    /** The storage permissions changed; hosts that keep nothing in storage ignore it. */
    default void storagePermissionsChanged(boolean permissionsAreGranted) {
    }

    default void attachAsDelegateToParent(BaseSubscription parentSubscription) {
    }

    default void onResultCancel() {
    }

    default void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    }

    default boolean onBulletinsUpdated(BulletinsMessageHandler bulletinsMessageHandler) {
        return false;
    }

    default Bundle savedInstanceState() {
        return null;
    }

    default String extraDataForPersistent() {
        return null;
    }

    default boolean allowThreeDotMenu() {
        return true;
    }

    default boolean allowNotificationsOnToolbar() {
        return true;
    }

    default boolean allowGlobalSearch() {
        return true;
    }

    default void beforeThreeDotMenuAction() {
    }

    default boolean accountChooserRespectPrivacyMode() {
        return true;
    }

    /**
     * The default does nothing and reports true.
     */
    default boolean reconfigureIfNeeded(FragmentActivity activity, Bundle keepBundle) {
        return true;
    }

    /**
     * A null result means the host creates no dialog for this id.
     */
    default Dialog onCreateDialog(int id, Bundle savedInstanceState, Activity activity) {
        return null;
    }

    default TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        return null;
    }

    /**
     * Telemetry component for current screen.
     */
    default TelemetryAppComponent getTelemetryAppComponent(){
        return TelemetryAppComponent.Empty;
    }

    View findViewById(int resId);

    Fragment getFragment();

    /**
     * Hosts send no telemetry notifications unless they override this.
     */
    default boolean notifiesTelemetry(){
        return false;
    }
}
