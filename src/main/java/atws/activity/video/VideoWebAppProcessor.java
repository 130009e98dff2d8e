/*
 * Web app processor for VideoFragment. It tunes the WebView so media can start without a user
 * gesture and file URLs get no universal access. It also builds the FullScreenChromeClient. The
 * two video layouts are looked up first in the activity's content root and, when missing there, in
 * the fragment's content view. The client is then stored on the fragment, so the fragment's back
 * and PiP handling reach the same instance.
 */
package atws.activity.video;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;

import text.Logger;

public class VideoWebAppProcessor extends Gen2BaseWebAppProcessor {

    private final VideoFragment fragment;

    public VideoWebAppProcessor(VideoFragment fragment, WebDrivenHost host) {
        super(host);
        this.fragment = fragment;
    }

    // Gives the chrome client access to this processor's logger
    public static Logger loggerOf(VideoWebAppProcessor processor) {
        return processor.getLogger();
    }

    @Override
    public String getProcessorName() {
        return "VideoFragment.Gen2BaseWebAppProcessor";
    }

    @Override
    public void configureSettings(WebView webView) {
        super.configureSettings(webView);
        WebSettings settings = webView.getSettings();
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    @Override
    public WebChromeClient createWebChromeClient() {
        // The host activity must be a BaseActivity, as it is cast without a check.
        BaseActivity activity = (BaseActivity) getActivity();
        getLogger().log("createWebChromeClient() activity=" + activity);

        View nonFullScreenVideoLayout = activity.findViewByIdFromContentRoot(R.id.non_full_screen_video_layout);
        if (nonFullScreenVideoLayout == null && fragment.contentView() != null) {
            nonFullScreenVideoLayout = fragment.contentView().findViewById(R.id.non_full_screen_video_layout);
        }

        ViewGroup fullScreenVideoLayout = (ViewGroup) activity.findViewByIdFromContentRoot(R.id.full_screen_video_layout);
        if (fullScreenVideoLayout == null && fragment.contentView() != null) {
            fullScreenVideoLayout = (ViewGroup) fragment.contentView().findViewById(R.id.full_screen_video_layout);
        }

        // Either layout can still be null here if neither the activity nor the fragment view
        // contains it.
        getLogger().log(" nonFullScreenView=" + nonFullScreenVideoLayout + "; fullScreenView=" + fullScreenVideoLayout);

        VideoOrientationListener orientationListener = new VideoOrientationListener(this, activity, activity);
        VideoFragment.setWebChromeClient(fragment, new FullScreenChromeClient(this, nonFullScreenVideoLayout, fullScreenVideoLayout, this, orientationListener));
        // Returns the instance just stored on the fragment, so the WebView and the fragment share
        // one client.
        return VideoFragment.getWebChromeClient(fragment);
    }
}
