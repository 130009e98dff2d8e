/*
 * Swaps a fragment's root view for the full-screen view that a WebView offers, and swaps it back
 * when full screen ends. The show method stores the offered view and callback, hides the root
 * view, fills the container with the view and raises the full-screen flag. The hide method runs
 * the callback, restores the root view, empties the container and clears the flag. Both post their
 * work to a Handler, so the shared fields change only when the posted runnable runs. Each change
 * is reported to subclasses through onFullScreenChanged.
 */
package atws.activity.video;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import atws.shared.web.ActivityWebHost;
import atws.shared.web.InjectingWebChromeClient;

import utils.Logger2;

/**
 * Implements following methods, so that activity host could support full-screen video broadcasts:
 * - onShowCustomView (from Full-screen notification)
 * - callback.onCustomViewHidden (e.g. to stop media player in WebView).
 * - handleBackPressed.
 */
public abstract class VideoWebChromeClient extends InjectingWebChromeClient {
  
  /**
   * Hidden while a custom view is shown and made visible again on hide.
   */
  public final View nonFullScreenView;
  /**
   * Receives the custom view at full size; it is visible only during full screen and set to GONE
   * on hide.
   */
  public final ViewGroup fullScreenContainer;
  /**
   * Changed only inside the posted runnables, so right after onShowCustomView returns it may still
   * be false.
   */
  public boolean videoFullScreen;
  /**
   * Cleared on hide, so a stored callback is invoked at most once per show.
   */
  public WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * Removed from the container on hide but not set back to null.
   */
  public FrameLayout customView;
  
  /**
   * Called from the posted runnables after the flag changes, with its new value.
   */
  public abstract void onFullScreenChanged(final boolean isInFullScreen_);
  
  public VideoWebChromeClient(final View fragmentRootView_, 
      final ViewGroup fullscreenContainer_, 
      final ActivityWebHost webAppProcessor_) {
    super(webAppProcessor_);
    Logger2.info("VideoWebChromeClient<> nonFullScreenView=" + fragmentRootView_ + "; fullScreenView=" + fullscreenContainer_);
    nonFullScreenView = fragmentRootView_; // root view of other fragment (to be substituted by the video).
    fullScreenContainer = fullscreenContainer_; // where video should be displayed.
  }
  
  public boolean isVideoFullScreen() {
    return videoFullScreen;
  }
  
  /**
   * Returns true to consume the back press only while in full screen; the exit itself runs later,
   * because onHideCustomView posts its work.
   */
  public boolean handleBackPressed() {
    Logger2.debug("VideoWebChromeClient.onBackPressed() m_isVideoFullScreen=" + videoFullScreen);
    boolean retVal = false;
    if (videoFullScreen) {
      // Method below will restore hidden "our" view.
      onHideCustomView();
      retVal = true;
    }
    return retVal;
  }
  
  /**
   * Callback called when exiting fullscreen.
   */
  @Override
  public void onHideCustomView() {
    Logger2.info("onHideCustomView() m_isVideoFullScreen=" + videoFullScreen);
    if (videoFullScreen) {
      // The Handler is built on the calling thread, so the view changes run later on that thread's
      // looper, after this call returns.
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          // When the container is detached the callback is skipped, but the views are still
          // restored and the state is reset below.
          if (fullScreenContainer.isAttachedToWindow()) {
            // Call the callback only while the container is attached.
            if (customViewCallback != null) {
              try {
                customViewCallback.onCustomViewHidden();
              } catch (Exception e) {
                Logger2.error("Error calling callback.onCustomViewHidden(): " + e, e);
              }
            }
          }
          
          nonFullScreenView.setVisibility(View.VISIBLE);	
          
          fullScreenContainer.removeView(customView);
          fullScreenContainer.setVisibility(View.GONE);
          
          // The flag is reset before onFullScreenChanged so that subclasses see false.
          videoFullScreen = false;
          customViewCallback = null;
          onFullScreenChanged(videoFullScreen);
        }
      });
    }
  }

  @Override
  public void onShowCustomView(View view_, int requestedOrientation_, WebChromeClient.CustomViewCallback callback_) {
    // Drops the requested orientation and passes the view and callback to the superclass's
    // two-argument onShowCustomView.
    super.onShowCustomView(view_, callback_);
  }

  /**
   * Web app called method to show the video in full screen.
   */
  @Override
  public void onShowCustomView(final View view_, final WebChromeClient.CustomViewCallback callback_) {
    try {
      Logger2.info("onShowCustomView: " + view_);
      // Views that are not a FrameLayout are ignored: no callback is stored and the screen does
      // not change.
      if (view_ instanceof FrameLayout) {
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            try {
              final FrameLayout curCustomView = (FrameLayout)view_; 
              Logger2.info(" focusedChild: " + curCustomView.getFocusedChild() + 
                  "; m_nonFullScreenView: " + nonFullScreenView + 
                  "; m_fullScreenView: " + fullScreenContainer);
              // The callback and view are stored before the layout switch, so a later hide can
              // undo it.
              customViewCallback = callback_;
              customView = curCustomView;
              
              nonFullScreenView.setVisibility(View.GONE);
              fullScreenContainer.addView(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
              fullScreenContainer.setVisibility(View.VISIBLE); // Re-displays the contents of the hidden container.
              // The flag is set only after the view has been added, so an exception in the steps
              // above leaves it false.
              videoFullScreen = true;
              onFullScreenChanged(videoFullScreen);
            } catch (Exception e) {
              Logger2.error("onShowCustomView.post error: " + e, e);
            }
          }
        });
      }
    } catch (Exception e) {
      // This outer catch covers only the check and the post; errors in the posted work are logged
      // by the inner catch.
      Logger2.error("onShowCustomView error: " + e, e);
    }
  }
}
