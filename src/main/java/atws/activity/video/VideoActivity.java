/*
 * Host activity for a VideoFragment that adds picture-in-picture. The fragment receives the intent
 * extras and the full-screen video layout. Tapping the toolbar title, or a condensed size request
 * from the web app, calls requestPip. PiP mode changes toggle the toolbar and the shared PiP flag
 * in PipUtils. Leaving through back or PiP dismissal finishes the web app and then brings another
 * task to the front.
 */
package atws.activity.video;

import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.util.Rational;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PipUtils;

import app.resources2.ResourceStrings;

import text.StringUtils;

import java.util.ArrayList;

import utils.MacAddressProvider;
import utils.Logger2;

public class VideoActivity extends WebDrivenFragmentActivity<VideoFragment> implements VideoContainer {

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public VideoFragment createFragment() {
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(getIntent().getExtras());
        fragment.customLayout(R.layout.video_fragment_fullscreen_layout);
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void finishWebAppActivity() {
        super.finishWebAppActivity();
        // Runs after the base finish and asks PipUtils to bring a task other than this
        // VideoActivity to the front.
        PipUtils.bringOtherTaskToFront(VideoActivity.class);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        logState("onPictureInPictureModeChanged:" + isInPictureInPictureMode);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        PipUtils.setPipEnabled(isInPictureInPictureMode);
        BaseUIUtil.setVisibleOrGone(getTwsToolbar(), !isInPictureInPictureMode);
    }

    @Override
    public void onPipModeCloseWithDismiss() {
        finishWebAppActivity();
    }

    @Override
    public boolean openInRoot() {
        return isNavigationRoot();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The title click listener is installed only while MacAddressProvider reports a
        // connection; otherwise this method sets no listener.
        if (MacAddressProvider.getInstance().isConnected()) {
            getTwsToolbar().getTitleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPip();
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the PiP flag whenever the activity stops, whatever mode it was in.
        PipUtils.setPipEnabled(false);
    }

    @Override
    public void onWebAppBack() {
        finishWebAppActivity();
    }

    @Override
    public void requestPip() {
        if (PipUtils.isPipSupported()) {
            // Uses a fixed 16:9 ratio, and the PiP flag is set before entering. The actions are
            // built for PLAY mode, so the window starts with a Pause button, which VideoFragment
            // swaps on each tap.
            Rational aspectRatio = new Rational(16, 9);
            PipUtils.setPipEnabled(true);
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            ArrayList<RemoteAction> pipActions = VideoFragment.getPipRemoteActions(this, VideoFragment.VideoMode.PLAY);
            enterPictureInPictureMode(builder.setAspectRatio(aspectRatio).setActions(pipActions).build());
        }
    }

    @Override
    public void toggleWebAppSize(boolean isFullscreen, String title) {
        Logger2.log("VideoActivity.toggleWebAppSize() webAppFullScreen=" + isFullscreen + "; title=" + title);
        // Falls back to the VIDEO string when StringUtils.isNull reports no title.
        setTitle(StringUtils.isNull(title) ? ResourceStrings.getString(R.string.VIDEO) : title);
        BaseActivity.updateIconsVisibility(this);
    }

    @Override
    public View wrapContentPanelIfNeeded(View contentPanel) {
        return contentPanel;
    }
}
