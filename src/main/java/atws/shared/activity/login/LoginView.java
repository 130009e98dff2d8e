/*
 * Declares what a login screen must supply to shared login code: view lookup, its activities,
 * tooltip display, focus tinting, login actions and dialog display.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import atws.shared.ui.tooltip.Tooltip;

import com.connection.auth2.LoadedTokenDataList;

public interface LoginView extends DemoLoginLogic.DemoLoginUiProvider {

    <T extends View> T findViewById(int id);

    Activity getActivity();

    FragmentActivity getFragmentActivity();

    void showTooltip(Tooltip tooltip, View view);

    void applyBackgroundColorFilter(boolean hasFocus);

    void startLogin();

    void onPaidLoginClick(LoadedTokenDataList list);

    /**
     * Screens without a region selector can keep this no-op default.
     */
    default void showRegionSelector() {
    }

    boolean isFullAccessLogin();

    /** Shows the screen's dialog of that id (Activity.showDialog). */
    boolean showDialog(int id, android.os.Bundle args);
}
