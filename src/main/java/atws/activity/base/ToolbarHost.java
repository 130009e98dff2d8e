/*
 * Declares toolbar operations for classes hosting a toolbar, with no-op, null or false defaults
 * for the optional ones and abstract methods for the rest. The static applyToolbarVisibility shows
 * or hides the standard toolbar views according to what a SectionFragment allows.
 */
package atws.activity.base;

import android.app.Activity;
import android.view.View;

import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.util.BaseUIUtil;
import control.AllowedFeatures;
import app.navigation.DialogFactory;

import java.util.Iterator;
import java.util.List;

/**
 * Representation of classes that hosts toolbar in its hierarchy.
 */
public interface ToolbarHost {


    /**
     * The default returns null, so callers using the returned views get null from hosts that do
     * not override this.
     */
    default List<View> addToolbarToolView(int iconId, int contentDescriptionId, String tag) {
        return null;
    }

    default void removeToolbarToolView(String tag) {
    }

    default void removeToolbarToolView(List<View> toolTwsToolbar) {
    }

    default List<View> addToolbarToolView(int resourceId, String tag) {
        return null;
    }

    List addToolbarCustomToolView(int viewType, int iconId, int layoutId, int gravityH, int gravityV, int relativePosition, String tag);

    default List addToolbarCustomToolViewToTheEnd(int viewType, int iconId, int layoutId, int gravityH, int gravityV, int relativePosition, String tag) {
        return null;
    }

    void clearToolbarToolViews();

    List findViewInToolbar(int iconId);

    List findViewInToolbar(String tag);

    void setNavigationType(TwsToolbar.NavDefaultDrawable type);

    void setTitle(String tag, int stringId);

    /**
     * Every element of toolbarList is cast to TwsToolbar. The page-config icon and the options
     * menu are shown only when the fragment allows the three-dot menu and config items exist. The
     * feedback view is touched only outside impact builds, and is shown only when page config is
     * hidden, the fragment allows feedback, and the activity is a FeedbackHost that shows the
     * button. Views that are null are skipped, and a null navigation type leaves the current one
     * in place.
     */
    static void applyToolbarVisibility(List toolbarList, Activity act, SectionFragment frag) {
        boolean allowPageConfig = frag.allowThreeDotMenu() && DialogFactory.hasConfigItems(act);
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(act.getWindow().getDecorView(), allowPageConfig);
        for (Iterator it = toolbarList.iterator(); it.hasNext(); ) {
            TwsToolbar toolbar = (TwsToolbar) it.next();
            View notifView = toolbar.getNotificationView();
            if (notifView != null) {
                BaseUIUtil.setVisibleOrGone(notifView, frag.allowNotificationsOnToolbar());
                notifView.requestLayout();
            }
            View searchView = toolbar.getSearchView();
            if (searchView != null) {
                BaseUIUtil.setVisibleOrGone(searchView, frag.allowGlobalSearch());
            }
            View optionsMenu = toolbar.getOptionsMenuView();
            if (optionsMenu != null) {
                BaseUIUtil.setVisibleOrGone(optionsMenu, allowPageConfig);
            }
            View feedbackView = toolbar.getFeedbackView();
            if (!AllowedFeatures.isImpactBuild() && feedbackView != null) {
                BaseUIUtil.setVisibleOrGone(feedbackView, !allowPageConfig && frag.allowFeedback() && ((act instanceof FeedbackHost)) && ((FeedbackHost) act).showFeedbackButton());
            }
            TwsToolbar.NavDefaultDrawable navType = frag.navigationType(toolbar);
            if (navType != null) {
                toolbar.setNavigationType(navType);
            }
            toolbar.requestLayout();
        }
    }

    default void refreshToolbar() {
    }

    /**
     * The default reports no tool view for any tag.
     */
    default boolean toolViewPresent(String tag) {
        return false;
    }

    default void setSearchVisibility(int visibility) {
    }
}
