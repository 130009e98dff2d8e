/*
 * Defines what a screen hosting a web app must supply so shared web-app code can reach its web
 * view, loading views, subscription and page processor. Most methods are plain accessors; the
 * defaults fix the web view's look and behaviour unless a host overrides them. The loading helpers
 * switch visibility between the web view, the loading text, the loading sign and the progress bar.
 * SSO handling is on only when the web app type needs a token and the REUTERS2 SSO type is allowed
 * globally.
 */
package atws.activity.melneno;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppPage;

import ssoserver.RestWebAppSsoParamsMgr;

import text.StringUtils;

import melneno.WebAppType;
import melneno.WebAppUrlHolder;

public interface WebDrivenHost {
  void sendHandshakeIfNeeded();

  void onWebappReady(String link_, Integer statusCode);

  void sendToWebApp(String jsonMessage);

  void sendHttpResponseToWebApp(String response_);

  // Content is empty when the subscription has no page url or it is the one already loaded.
  default boolean contentIsEmpty() {
    // webAppProcessor() is dereferenced without a check, so a host must never return null here; a
    // missing current page just makes loadedUrl null.
    final WebAppPage page = webAppProcessor().currentPage();
    final String loadedUrl = page != null ? page.url() : null;
    final WebDrivenSubscription subscription = subscription();
    final String subscriptionUrl = subscription != null ? subscription.pageUrl() : null;
    return subscriptionUrl == null || StringUtils.areEqual(subscriptionUrl, loadedUrl);
  }

  boolean isWebViewZoomAllowed();
  
  Activity activity();

  WebDrivenSubscription subscription();

  WebView renewWebView();

  WebView webView();

  ProgressBar loadingProgressBar();

  View contentView();

  TextView loadingText();

  View loadingSign();
  
  Gen2BaseWebAppProcessor webAppProcessor();

  boolean pageLoaded();
  
  /**
   * Defaults a host may override: both scrollbars visible, no overscroll, no user gesture needed
   * for media, no height instruction, transparent background.
   */
  default boolean isWebViewVScrollVisible() { return true; }  

  default boolean isWebViewHScrollVisible() { return true; }
  
  default int webViewOverscrollMode() { return View.OVER_SCROLL_NEVER; }
  
  default boolean isWebViewMediaPlaybackRequiresUserGesture() { return false; }
  
  default boolean supportsWebappHeightInstruction() { return false; }
  
  default int webViewBackgroundColor() { return Color.TRANSPARENT; }
  
  WebAppType webappType();
  
  void loadWebViewData(WebAppUrlHolder urlHolder);

  default boolean allowToOpenNewWindow() { return false; }
  
  Resources getResources();
  
  /**
   * Hides the web view and the loading sign and shows the failure text; the text step is skipped
   * when the host has no loading text view.
   */
  default void onAttemptToLoadEmptyURL() {
    BaseUIUtil.setVisibleOrGone(webView(), false);

    final TextView txt = loadingText();
    if (txt != null) {
      txt.setText(R.string.WEB_APP_LOADING_FAILED);
      BaseUIUtil.setVisibleOrGone(txt, true);
    }
    BaseUIUtil.setVisibleOrGone(loadingSign(), false);
  }
  
  /**
   * Does nothing when the host has no web view. The progress bar stays visible only for status
   * 200, so a 404 hides it along with the loading sign.
   */
  static void showLoadResult(int statusCode_, String textToShow_, final WebDrivenHost driverHost_) {
    if (driverHost_.webView() != null) {
      WebDrivenSubscription.showLoading(false, driverHost_);
      
      final TextView txt = driverHost_.loadingText();
      if (txt != null) {
        txt.setText(textToShow_);
      }
      BaseUIUtil.setVisibleOrGone(driverHost_.loadingSign(), false);
      if (driverHost_.loadingProgressBar() != null) {
        BaseUIUtil.setVisibleOrGone(driverHost_.loadingProgressBar(), statusCode_ == 200);
      }
    }
  }
  
  /**
   * For example, a type that needs a token while REUTERS2 is not allowed gives false.
   */
  default boolean handlesSSO() {
    return webappType().needSSOToken() && !isSsoDisallowed();
  }

  static boolean isSsoDisallowed() {
    return !RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed();
  }

  default String expectedMimeTypeForDownload() { return "application/pdf"; }
}
