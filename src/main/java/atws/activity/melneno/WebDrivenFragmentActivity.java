package atws.activity.melneno;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.base.BackPressHandler;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootHost;
import atws.activity.navmenu.NavigationMenuHandler;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import utils.OptionalValue;

/**
 * A base class for activities hosting a web driven fragment (web app + native features).
 */
abstract public class WebDrivenFragmentActivity<U extends WebDrivenFragment>
    extends BaseSingleFragmentActivity<U> implements BackPressHandler, NavigationRootHost {
  
  @Override
  public abstract U createFragment();
  
  @Override
  public boolean supportsTheming() { return true;} 

  @Override
  public boolean supportsWideScreen() { return true;}
  
  /**
   * @return True if web app is opened from the navigation menu.
   */
  @Override
  public abstract boolean isNavigationRoot();

  @Override
  public boolean subscribeOnResumeEvent() {
    return false;
  }

  @Override
  public boolean allowShowNavMenu() {
    // The menu also requires an authorized connection, on top of the base conditions.
    return super.allowShowNavMenu() && ConnectionController.getInstance().isAuthorizedFlag();
  }

  @Override
  public final void onNavMenuClick(View view) {
    // check if back arrow has just been pressed in the web driven fragment
    final WebDrivenFragment curPage = (WebDrivenFragment) fragment();
    if (curPage != null) {
      // null means the fragment dealt with the click, so nothing more happens. false opens the
      // menu. true goes back through the base handler, so the fragment is not asked again.
      final Boolean needsGoingBack = curPage.onNavMenuClick(view);
      if (needsGoingBack != null) {
        if (!needsGoingBack) {
          // Open navigational menu.
          super.onNavMenuClick(view);
        } else {
          // Close current activity and return back to the previous one.
          super.onBackPressed();
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // WebDrivenFragment may react on back action inside webapp itself, e.g. simply navigate to the previous page.
    // If it does not handle it (returns false), the activity is finished.
    final WebDrivenFragment curPage = (WebDrivenFragment)fragment();
    // With no fragment the back press does nothing and the activity stays open.
    if (curPage != null && !curPage.onBackPressed()) {
      finishWebAppActivity();
    }
  }
  
  /**
   * Decides what to do when the user navigates back. 
   */
  @Override
  public void finishWebAppActivity() {
    // A navigation root is handed to the menu handler instead of finishing, and no result is set.
    if (isNavigationRoot()) { // Opened from the navigation menu.
      NavigationMenuHandler.handleFullAuthMenu(this, navigationDrawer());
    } else { // Standard processing: just goto "parent" activity.
      final Intent computedIntent = finishWebAppIntent();
      // The result is set only when a subclass returns an intent; by default the caller gets the
      // standard result.
      if (computedIntent != null) {
        setResult(Activity.RESULT_OK, computedIntent);
      }
      finish(); // Just go back to previous activity.
    }
  }

  /**
   * @return intent to pass back as the activity result (if any).
   */
  public Intent finishWebAppIntent() {
    return null;
  }

  @Override
  public int layout() {
    return R.layout.single_fragment_watermark;
  }

  /**
   * @return true to show the simulated trading watermark.
   */
  public boolean showSimulatedTradingWaterMark() {
    return false;
  }

  @Override
  public void onCreateGuarded(final Bundle icicle_) {
    // Set before the base creation step so that step uses it; subclasses pick another type by
    // overriding rootContainerType().
    setRootContainerType(rootContainerType());

    super.onCreateGuarded(icicle_);

    if (showSimulatedTradingWaterMark()) {
      // The label is set only when a subclass turns the watermark on; the default layout holds the
      // watermark view.
      BaseUIUtil.setEnvironmentLabel((TextView) findViewById(R.id.watermark_text));
    }
  }

  public BaseActivity.ContainerType rootContainerType() {
    return BaseActivity.ContainerType.COORDINATOR_LAYOUT;
  }

  @Override
  public void onNewIntentGuarded(final Intent intent_) {
    super.onNewIntentGuarded(intent_);
    final WebDrivenFragment fragment = (WebDrivenFragment) fragment();
    if (fragment != null) {
      fragment.onNewIntent(intent_);
    }
  }

  @Override
  public void onConfigurationChangeGuarded(final Configuration newConfig_) {
    super.onConfigurationChangeGuarded(newConfig_);
    final TwsToolbar twsToolbar = getTwsToolbar();

    if (twsToolbar != null) {
      // Toolbar height and title size are reloaded from resources after every configuration
      // change.
      twsToolbar.getLayoutParams().height = ResourceStrings.getDimension(R.dimen.abc_action_bar_default_height_material);
      final View titleView = twsToolbar.getTitleView();
      if (titleView instanceof AdjustableTextView) {
        ((AdjustableTextView) titleView).textSize(ResourceStrings.getDimension(R.dimen.window_title_text_size_toolbar));
      }
    }
  }

  @Override
  public OptionalValue backPressAction() {
    final WebDrivenFragment fragment = (WebDrivenFragment)fragment();
    // Without a fragment there is no back-press action.
    return fragment != null ? fragment.backPressAction() : OptionalValue.empty();
  }
}
