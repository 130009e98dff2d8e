/*
 * Hosts the home page web app in a web-driven fragment, with an account chooser above the web view
 * and a configure menu that can take over the page. The subscription's configure menu controller
 * decides the title, title layout, toolbar navigation icon, chooser visibility, and whether back
 * or nav clicks are consumed. While resumed, a feature listener and a web app descriptor listener
 * are registered; if the home page becomes disallowed, they leave for the portfolio page. Pause
 * undoes resume: it removes both listeners and stops the chooser.
 */
package atws.activity.homepage;

import app.bridge.ConnectionClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.navigation.NavigationHub;
import app.root.UiHelper;
import atws.activity.base.BackPressAction;
import atws.activity.base.BaseActivity;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.base.ToolbarHost;
import atws.activity.crypto.IHomePageNavigationActivity;
import atws.activity.melneno.MenuConfiguration;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebappConfigureMenuState;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooser;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import control.AllowedFeatures;
import control.ConnectionController;
import control.FeatureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.resources2.ResourceStrings;

import navigation.PageSwitcher;

import org.json.JSONException;

import text.StringUtils;

import utils.AccountPermissions;

import melneno.WebAppType;
import melneno.WebDrivenManager;

public class HomepageFragment<SubsT extends WebDrivenSubscription> extends WebDrivenFragment<SubsT> implements IAccountChooserProvider, atws.activity.main.RootContainerActivity.RootFragment {

  /**
   * Acts only on notifications where isAllowed is true and the home page is no longer allowed;
   * other feature changes are ignored.
   */
  private final FeatureListener m_featureListener = (allowedFeatures, isAllowed) -> {
    if (isAllowed && !isHomePageAllowed()) {
      finishAndOpenPortfolio();
    }
  };
  /**
   * Runs when web app descriptors change and redirects if those changes made the home page
   * disallowed.
   */
  private final Runnable m_webAppDescriptorListener = () -> {
    if (!isHomePageAllowed()) {
      finishAndOpenPortfolio();
    }
  };
  /**
   * Passed with value true in the options map built by createWebDrivenWebAppProcessor.
   */
  private static String SUPPORTS_SHORTCUTS_OPTION = "supportsHomeShortcutsConfig";
  private AccountChooser m_accountChooserAdapter;
  private ViewGroup m_accountChooserContainer;

  /**
   * Does nothing once the activity is gone. A PageSwitcher host swaps to the portfolio page in
   * place; any other host is finished and the portfolio activity is started.
   */
  private void finishAndOpenPortfolio() {
    Activity runningActivity = getActivityIfSafe();
    if (runningActivity != null) {
      Class<?> cls = NavigationHub.instance().portfolioActivity();
      Intent i = new Intent(runningActivity, cls);
      // Both branches carry this flag: switchPage receives it through getExtras(), and
      // startActivity through the intent.
      i.putExtra("open_in_root", true);
      if (runningActivity instanceof PageSwitcher) {
        ((PageSwitcher) runningActivity).switchPage(NavigationHub.instance().portfolioPage(), i.getExtras());
      } else {
        runningActivity.finish();
        startActivity(i);
      }
    }
  }

  @Override
  public SubsT createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
    // Unchecked cast; getTitle, getTitleView and scrollToSection cast subscription() back to
    // HomepageSubscription, so they depend on this concrete type.
    return (SubsT) new HomepageSubscription(key);
  }

  public static boolean isHomePageAllowed() {
    return ConnectionClient.instance().isHomePageAllowed();
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
    super.onCreateGuarded(savedInstanceState);
    // Keeps the fragment instance, with its fields and chooser, across configuration changes.
    setRetainInstance(true);
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = super.onCreateViewGuarded(inflater, container, savedInstanceState);
    // Must follow super, which inflates the layout holding the account selector container and the
    // web view that setupAccountChooser checks.
    setupAccountChooser(rootView);
    PersistentStorage storage = UserPersistentStorage.instance();
    if (storage != null) {
      storage.setHomePageShown(true);
    }
    return rootView;
  }

  @Override
  public void onThemeChange() {
    super.onThemeChange();
    // No view parameter is available here, so the current root view is used to rebuild the
    // chooser.
    setupAccountChooser(rootView());
  }

  private void resumeAccChooserAdapter() {
    if (m_accountChooserAdapter != null) {
      m_accountChooserAdapter.start();
    }
  }

  private void setupAccountChooser(View rootView) {
    // Leaves any existing chooser untouched when the container is hidden or no web view exists
    // yet.
    if (!accountChoicerContainerVisible()) {
      return;
    }

    if (webView() == null) {
      return;
    }

    if (m_accountChooserAdapter != null) { // any subsequent call to setupAccountChooser (because of changed theme for example) means we must destroy old instance of AccountChooser and create a new one
      m_accountChooserAdapter.stop();
      m_accountChooserAdapter = null;
    }

    setAccountChooser(rootView);
    resumeAccChooserAdapter();
  }

  @Override
  public BackPressAction backPressActionForLoadedWebApp() {
    return m_backPressAction;
  }

  /**
   * Always enabled, but it consumes a back press only while the configure menu is open;
   * onBackPressed closes that menu in the same case.
   */
  private final BackPressAction m_backPressAction = new BackPressAction() {
    @Override
    public boolean isEnabled() {
      return true;
    }

    @Override
    public boolean consumeBackPress() {
      return subscription().configureMenuController().isOpen();
    }
  };

  @Override
  public AccountChoicerView getAccountChoicerView() {
    // Null until setupAccountChooser has created a chooser, or when setup returned early.
    return m_accountChooserAdapter != null ? m_accountChooserAdapter.getAccountChoicerView() : null;
  }

  @Override
  public boolean onBackPressed() {
    if (subscription().configureMenuController().isOpen()) {
      subscription().configureMenuController().close();
      return true;
    }
    return super.onBackPressed();
  }

  @Override
  public String getTitle() {
    // Debug builds always show the fixed home page title, whatever the menu state.
    if (ConnectionController.isDebugBuild()) {
      return ResourceStrings.getString(R.string.HOMEPAGE);
    }

    HomepageSubscription subscription = (HomepageSubscription) subscription();
    // General customization shows the customize title; shortcuts mode shows the current URL when
    // it is non-empty. Every other case, including an empty URL, yields an empty string.
    if (subscription.configureMenuController().state() == WebappConfigureMenuState.HOME_GENERAL) {
      return ResourceStrings.getString(R.string.CUSTOMIZE_HOME);
    }
    if (subscription.configureMenuController().state() == WebappConfigureMenuState.HOME_SHORTCUTS) {
      String url = subscription.getCurrentUrl();
      if (StringUtils.isNotEmpty(url)) {
        return url;
      }
    }

    return "";
  }

  @Override
  public String loggerName() {
    return "HomepageFragment";
  }

  @Override
  public boolean subscribeOnActivityResume() {
    return false;
  }

  public void onNewIntent() {
    subscription().onNewIntent();
  }

  @Override
  public boolean privacyModeSupport() {
    return true;
  }

  @Override
  public WebAppType webappType() {
    return WebAppType.IServer_AccountSupport_SSO_JSI;
  }

  @Override
  public void onPauseGuarded() {
    // Listeners are removed before super pauses, and the chooser is stopped last. onResumeGuarded
    // runs in the opposite order.
    ConnectionController.getInstance().getSubscriptionManager().removeListener(m_featureListener);
    WebDrivenManager.removeDescriptorListener(m_webAppDescriptorListener);
    super.onPauseGuarded();
    if (m_accountChooserAdapter != null) {
      m_accountChooserAdapter.stop();
    }
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    resumeAccChooserAdapter();
    ConnectionController.getInstance().getSubscriptionManager().addListener(m_featureListener);
    WebDrivenManager.addDescriptorListener(m_webAppDescriptorListener);
    // requireContext throws if the fragment is not attached at this point.
    RecurringInvestmentManager.getInstance().reloadInvestments(requireContext());
  }

  @Override
  public int getTitleView() {
    HomepageSubscription subscription = (HomepageSubscription) subscription();
    // Matches getTitle: the custom home title layout is used only outside debug builds and while
    // the configure menu is closed.
    if (!ConnectionController.isDebugBuild() && !subscription.configureMenuController().isOpen()) {
      return R.layout.home_screen_title;
    } else {
      return super.getTitleView();
    }
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    // Either refresh request code makes the web app reload before the base class handles the
    // result.
    if (requestCode == RequestCodes.HOME_REFRESH_REQUEST || requestCode == RequestCodes.PAGE_REFRESH_REQUEST) {
      sendToWebApp("{\"action\":\"refresh\"}");
    }
    super.onActivityResultGuarded(requestCode, resultCode, data);
  }

  @Override
  public int getWebDrivenLayout() {
    return R.layout.web_driven_layout_with_acc_chooser;
  }

  /**
   * Assembles the page configuration entries. A customize entry is added when allowed and the menu
   * is closed, then privacy mode outside impact builds, and then possibly a separator at the end.
   */
  @Override
  public List<PageConfigContext> configItemsList() {
    List<PageConfigContext> result = new ArrayList<>();
    boolean isImpactBuild = AllowedFeatures.isImpactBuild();
    boolean canCustomizeHome = ConnectionController.getInstance().getSubscriptionManager().isHomepageConfigEnabled();
    boolean canShowPrivacyMode = AccountPermissions.privacyModeAllowed();
    boolean showFeedBack = allowFeedback();

    // Home customization
    if (canCustomizeHome) {
      SubsT subscription = subscription();
      // No customize entry is offered while the configure menu is already open.
      if (!subscription.configureMenuController().isOpen()) {
        result.add(new PageConfigContext(R.string.CUSTOMIZE_HOME, PageConfigContext.PageConfigType.ACTION, () -> {
          // Opens the general menu only once the web view exists and the page has loaded, but
          // dismisses the dialog either way.
          if (webView() != null && pageLoaded()) {
            subscription.configureMenuController().open(WebappConfigureMenuState.HOME_GENERAL);
          }
          dismissPageConfigurationDialog();
        }, null, "HomepageSettings", R.drawable.ic_settings));
      }
    }

    // Privacy Mode
    if (!isImpactBuild) {
      UiHelper.addPrivacyModeConfig((BaseActivity) getActivity(), result);
    }

    // Add separator if needed
    if (canShowPrivacyMode || showFeedBack) {
      // Example: an impact build with customization disabled but feedback allowed gets no
      // separator, because neither entry before it was added.
      if (canCustomizeHome || !isImpactBuild) {
        result.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
      }
    }

    return result;
  }

  @Override
  public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
    Map<String, Object> options = new HashMap<>();
    options.put(SUPPORTS_SHORTCUTS_OPTION, true);
    return Gen2BaseWebAppProcessor.create(this, options, null);
  }

  public void scrollToSection(IHomePageNavigationActivity.HomepageSection section) {
    HomepageSubscription subscription = (HomepageSubscription) subscription();
    logger().log("HomepageFragment.scrollToSection: " + section);
    subscription.scrollToSection(section);
  }

  @Override
  public void onConfigureMenu(MenuConfiguration navigationState) {
    // An open configure menu counts as a modal view over the page.
    boolean isWebViewOnModalWindow = subscription().configureMenuController().isOpen();
    ToolbarHost toolbar = twsToolbarAccessor();
    if (toolbar != null) {
      toolbar.setTitle(getTitle(), getTitleView());

      if (isWebViewOnModalWindow) {
        // A close icon replaces the default drawable while the menu is open; onNavMenuClick then
        // closes the menu instead of using the default behaviour.
        toolbar.setNavigationType(TwsToolbar.NavDefaultDrawable.CLOSE);
      } else {
        toolbar.setNavigationType(TwsToolbar.defaultNavDrawable());
      }
      toolbar.refreshToolbar();
    }

    // The account chooser is hidden whenever the configure menu is open.
    showAccountChooserInGUI(!isWebViewOnModalWindow);
    super.onConfigureMenu(navigationState);
  }

  @Override
  public Boolean onNavMenuClick(View v) {
    if (subscription().configureMenuController().isOpen()) {
      subscription().configureMenuController().close();
      return true;
    }
    return super.onNavMenuClick(v);
  }

  @Override
  public boolean webAppHasConfigPage() {
    return true;
  }

  public void setAccountChooser(View rootView) {
    // The container comes from the layout returned by getWebDrivenLayout. Clearing it removes the
    // previous chooser's views before the new one is attached.
    m_accountChooserContainer = rootView.findViewById(R.id.account_selector_container);
    m_accountChooserContainer.removeAllViews();
    m_accountChooserAdapter = AccountChooser.create(getContext());
    m_accountChooserAdapter.attachTo(m_accountChooserContainer);
  }

  @Override
  public void showAccountChooserInGUI(boolean isShow) {
    Activity activity = activity();
    if (activity != null) {
      // Posted to the UI thread because this can be reached from other threads. The container
      // shows only if requested and if the container-visible check also passes.
      activity.runOnUiThread(() -> {
        BaseUIUtil.setVisible(m_accountChooserContainer, isShow && accountChoicerContainerVisible());
      });
    } else {
      // With no activity there is no UI thread to post to, so the request is only logged.
      logger().err("HomepageFragment.showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
    }
  }

}
