package atws.activity.melneno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import atws.activity.base.BackPressAction;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.NavigationRootHost;
import atws.activity.base.ToolbarHost;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.web.WebAppParams;

import org.json.JSONException;
import org.json.JSONObject;

import utils.OptionalValue;

import melneno.CustomDataFiller;
import melneno.WebAppType;
import melneno.WebAppUrlHolder;

/**
 * A fragment that shows a web app (its {@link WebDrivenSubscription} drives it) in a web view, with the native
 * parts around it: loading sign, toolbar title, configure menu, back press.
 * <p>
 * The layout ({@link #getWebDrivenLayout()}) may hold a web view with id tws_web_view; otherwise one is created in
 * the web_app_container (or the root). Optional: loading_sign, loading_text, loadingProgressBar. The web view is
 * set up by the processor of {@link #createWebDrivenWebAppProcessor()}; the subscription hands it the page.
 */
public abstract class WebDrivenFragment<T extends WebDrivenSubscription> extends BaseFragment<T>
    implements WebDrivenHost, ConfigMenuHost, atws.activity.main.RootContainerActivity.RootFragment {

    /** A fragment that shows its web app in a bottom sheet, which the web app may close. */
    public interface WebAppBottomSheetHost {
        void dismissWebAppBottomSheet();
    }

    /** Logs the web app traffic as important. */
    public static final boolean DEBUG_WEB_APPS = false;

    private View m_contentView;
    private WebView m_webView;

    /** Whether the web view takes focus; a section embedded in a page (contract details) answers false. */
    public boolean focusable() {
        return true;
    }
    private View m_loadingSign;
    private TextView m_loadingText;
    private ProgressBar m_loadingProgressBar;
    private Gen2BaseWebAppProcessor m_processor;
    private boolean m_pageLoaded;
    private boolean m_handshakeSent;

    // ------------------------------------------------------------------ life cycle

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        // The page's subscription loads it (RestWebAppFragment.createSubscription hands it the page's params).
        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_contentView = inflater.inflate(getWebDrivenLayout(), container, false);
        m_loadingSign = m_contentView.findViewById(R.id.loading_sign);
        View text = m_contentView.findViewById(R.id.loading_text);
        m_loadingText = text instanceof TextView ? (TextView) text : null;
        View bar = m_contentView.findViewById(R.id.loadingProgressBar);
        m_loadingProgressBar = bar instanceof ProgressBar ? (ProgressBar) bar : null;
        m_processor = createWebDrivenWebAppProcessor();
        View existing = m_contentView.findViewById(R.id.tws_web_view);
        m_webView = existing instanceof WebView ? (WebView) existing : createWebView();
        m_processor.setupWebView(m_webView);
        m_webView.setFocusable(focusable());
        onWebViewInstanceUpdated(m_webView);
        m_processor.showLoading();
        return m_contentView;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        T subscription = subscription();
        if (subscription != null) {
            subscription.onHostReady();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_webView != null) {
            m_webView.onResume();
        }
    }

    @Override
    public void onPauseGuarded() {
        if (m_webView != null) {
            m_webView.onPause();
        }
        super.onPauseGuarded();
    }

    @Override
    public void onDestroyViewGuarded() {
        if (m_processor != null) {
            m_processor.destroy();
            m_processor = null;
        }
        if (m_webView != null) {
            m_webView.destroy();
            m_webView = null;
        }
        m_pageLoaded = false;
        m_handshakeSent = false;
        super.onDestroyViewGuarded();
    }

    /** A new intent for the hosting activity: the subscription loads its page again. */
    public void onNewIntent(Intent intent) {
        T subscription = subscription();
        if (subscription != null) {
            subscription.onNewIntent();
        }
    }

    /** The theme changed: the page is loaded anew so it takes the new colours. */
    public void onThemeChange() {
        if (m_webView != null && m_webView.getUrl() != null) {
            loadWebViewData(new WebAppUrlHolder(m_webView.getUrl(), false));
        }
    }

    private WebView createWebView() {
        WebView webView = new GuardedWebView(requireContext());
        webView.setId(R.id.tws_web_view);
        View holder = m_contentView.findViewById(R.id.web_app_container);
        ViewGroup parent = holder instanceof ViewGroup ? (ViewGroup) holder
            : m_contentView instanceof ViewGroup ? (ViewGroup) m_contentView : null;
        if (parent != null) {
            parent.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return webView;
    }

    // ------------------------------------------------------------------ hooks

    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_section;
    }

    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        return Gen2BaseWebAppProcessor.createDefault(this);
    }

    /** The params the web app was opened with; null by default. */
    public WebAppParams webappInitData() {
        return null;
    }

    public String getTitle() {
        WebAppParams params = webappInitData();
        return params != null ? params.getTitle() : null;
    }

    public int getTitleView() {
        return 0;
    }

    public boolean subscribeOnActivityResume() {
        return true;
    }

    public boolean privacyModeSupport() {
        return false;
    }

    public boolean isPrivacyModeToggleEnabled() {
        return privacyModeSupport();
    }

    public boolean supportsAccountChange() {
        return false;
    }

    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    public boolean webAppHasConfigPage() {
        return false;
    }

    /** True: the navigation icon closes the page; false: it opens the menu. */
    public boolean closeOnNavMenuClick() {
        return false;
    }

    /** How the hosting activity's toolbar follows the page's scrolling; DISABLED leaves the toolbar as it is. */
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.DISABLED;
    }

    /** Hook: a new web view was set up for the page (on view creation and on renewWebView()). */
    public void onWebViewInstanceUpdated(WebView webView) {
    }

    /** True when the hosting screen is a navigation root (opened from the navigation menu). */
    public boolean isNavigationRoot() {
        Activity activity = getActivity();
        if (activity instanceof atws.activity.main.RootContainerActivity && ((atws.activity.main.RootContainerActivity) activity).fragment() == this) {
            // the main screen asks its page (a RootFragment) in turn: its page is a root
            return true;
        }
        return activity instanceof NavigationRootHost ? ((NavigationRootHost) activity).isNavigationRoot()
            : activity instanceof BaseActivity && ((BaseActivity<?>) activity).openInRoot();
    }

    /** What a back press does while the page is loaded; null leaves it to the activity. */
    public BackPressAction backPressActionForLoadedWebApp() {
        return null;
    }

    /** The configure menu opened or closed: the toolbar shows its title again. */
    public void onConfigureMenu(MenuConfiguration navigationState) {
        ToolbarHost toolbar = twsToolbarAccessor();
        if (toolbar != null) {
            toolbar.refreshToolbar();
        }
    }

    public ToolbarHost twsToolbarAccessor() {
        return accessor();
    }

    // ------------------------------------------------------------------ navigation

    /** Null: handled here; false: the activity opens the menu; true: it goes back. */
    public Boolean onNavMenuClick(View view) {
        return closeOnNavMenuClick();
    }

    /** True when the back press was handled by the page. */
    public boolean onBackPressed() {
        BackPressAction action = m_pageLoaded ? backPressActionForLoadedWebApp() : null;
        if (action == null || !action.isEnabled()) {
            return false;
        }
        if (action.consumeBackPress()) {
            return true;
        }
        if (action.navigateBackInWebApp()) {
            return historyGoBackImpl(m_webView);
        }
        if (action.sendToWebApp()) {
            sendBackPressToWebApp();
            return true;
        }
        return false;
    }

    public OptionalValue<BackPressAction> backPressAction() {
        return OptionalValue.ofNullable(m_pageLoaded ? backPressActionForLoadedWebApp() : null);
    }

    public boolean historyGoBackImpl(WebView webView) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Tells the web app of the back press; a message that waits for no answer closes the page now. */
    public void sendBackPressToWebApp() {
        T subscription = subscription();
        BackPressMessage message = subscription != null ? subscription.buildBackPressMessage() : null;
        if (message == null) {
            return;
        }
        sendToWebApp(message.message());
        Activity activity = getActivity();
        if (!message.waitsForResponse() && activity instanceof WebDrivenFragmentActivity) {
            ((WebDrivenFragmentActivity<?>) activity).finishWebAppActivity();
        }
    }

    // ------------------------------------------------------------------ WebDrivenHost

    public T subscription() {
        return getSubscription();
    }

    @Override
    public Activity activity() {
        return getActivityIfSafe();
    }

    @Override
    public void sendHandshakeIfNeeded() {
        T subscription = subscription();
        CustomDataFiller filler = subscription != null ? subscription.getCustomDataFiller() : null;
        if (m_handshakeSent || filler == null || !m_pageLoaded) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            filler.fill(data);
            sendToWebApp(new JSONObject().put("action", "handshake").put("data", data).toString());
            m_handshakeSent = true;
        } catch (JSONException e) {
            logger().err(".sendHandshakeIfNeeded", e);
        }
    }

    @Override
    public void onWebappReady(String link, Integer statusCode) {
        m_pageLoaded = statusCode == null || statusCode == 200;
        sendHandshakeIfNeeded();
    }

    @Override
    public void sendToWebApp(String jsonMessage) {
        if (m_processor != null) {
            m_processor.sendToWebApp(jsonMessage);
        }
    }

    @Override
    public void sendHttpResponseToWebApp(String response) {
        if (m_processor != null) {
            m_processor.sendHttpResponse(response);
        }
    }

    @Override
    public boolean isWebViewZoomAllowed() {
        return false;
    }

    /** Replaces the web view by a new one (the processor sets it up). */
    @Override
    public WebView renewWebView() {
        if (m_contentView == null || m_processor == null) {
            return m_webView;
        }
        WebView old = m_webView;
        if (old != null && old.getParent() instanceof ViewGroup) {
            ((ViewGroup) old.getParent()).removeView(old);
            old.destroy();
        }
        m_processor.reset();
        m_webView = createWebView();
        m_processor.setupWebView(m_webView);
        m_webView.setFocusable(focusable());
        onWebViewInstanceUpdated(m_webView);
        m_pageLoaded = false;
        m_handshakeSent = false;
        return m_webView;
    }

    @Override
    public WebView webView() {
        return m_webView;
    }

    @Override
    public ProgressBar loadingProgressBar() {
        return m_loadingProgressBar;
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public TextView loadingText() {
        return m_loadingText;
    }

    @Override
    public View loadingSign() {
        return m_loadingSign;
    }

    @Override
    public Gen2BaseWebAppProcessor webAppProcessor() {
        return m_processor;
    }

    @Override
    public boolean pageLoaded() {
        return m_pageLoaded;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi;
    }

    @Override
    public void loadWebViewData(WebAppUrlHolder urlHolder) {
        if (m_processor != null) {
            m_pageLoaded = false;
            m_handshakeSent = false;
            m_processor.loadWebViewDataOnUi(urlHolder);
        }
    }
}
