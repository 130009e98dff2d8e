/*
 * Shows a web-app video player in a WebView and ties it to picture-in-picture and full-screen
 * handling. The subscription gets a tws URL built from the fragment arguments. The
 * VideoWebAppProcessor created here installs a FullScreenChromeClient into m_videoWebChromeClient,
 * which back presses and PiP exits consult first. While the activity is in PiP a broadcast
 * receiver is registered; its Play and Pause remote actions send focus messages to the web app and
 * replace themselves with the opposite button. Size messages from the web app are handled on the
 * UI thread and either resize the container or request PiP.
 */
package atws.activity.video;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BaseBundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.PipUtils;

import text.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;

import melneno.WebAppType;
import melneno.WebAppUrlHolder;

public class VideoFragment extends WebDrivenFragment<VideoSubscription> {

    /**
     * The PendingIntents built in videoAction and the receiver's IntentFilter use this same action
     * string, so both must stay equal for the buttons to reach the receiver.
     */
    private static final String ACTION_VIDEO_CONTROL = "atws.activity.video.control";
    /**
     * The control types also serve as PendingIntent request codes, which keeps the Play and Pause
     * intents distinct.
     */
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;

    private static final String VIDEO_FEED_ID_QUERY_KEY = "activeFeed";

    private VideoWebChromeClient m_videoWebChromeClient;
    /**
     * Integer.MAX_VALUE means no custom layout was set, so getWebDrivenLayout falls back to the
     * base layout.
     */
    private int m_customLayout = Integer.MAX_VALUE;
    /**
     * Tracks whether m_receiver is registered, so registering and unregistering each happen once
     * per PiP transition.
     */
    private boolean m_receiverRegistered = false;

    private BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!StringUtils.equals(intent.getAction(), ACTION_VIDEO_CONTROL)) {
                return;
            }

            // A missing extra reads as 0 and falls to the default branch, which does nothing.
            int controlType = intent.getIntExtra("atws.activity.video.extra_control_type", 0);
            Activity activity = getActivity();
            switch (controlType) {
                case CONTROL_TYPE_PLAY:
                    try {
                        // Play sends gaining_focus and rebuilds the PiP actions for PLAY mode,
                        // which shows a Pause button; Pause does the reverse.
                        sendToWebApp(getControlMessage(VideoFragment.this, VideoMode.PLAY));
                        activity.setPictureInPictureParams(new PictureInPictureParams.Builder().setActions(getPipRemoteActions(activity, VideoMode.PLAY)).build());
                    } catch (JSONException e) {
                        logger().log("JSON error on play video action: " + e.getMessage(), true);
                    }
                    break;
                case CONTROL_TYPE_PAUSE:
                    try {
                        sendToWebApp(getControlMessage(VideoFragment.this, VideoMode.PAUSE));
                        activity.setPictureInPictureParams(new PictureInPictureParams.Builder().setActions(getPipRemoteActions(activity, VideoMode.PAUSE)).build());
                    } catch (JSONException e) {
                        logger().log("JSON error on pause video action: " + e.getMessage(), true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        return new VideoWebAppProcessor(this, this);
    }

    @Override
    public VideoSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        VideoSubscription subscription = new VideoSubscription(key);
        // The URL is set only when both the tool and the query arguments exist. It has the scheme
        // tws, the tool as authority and the query after it; encodedQuery keeps the query text
        // exactly as given. getArguments must be non-null at this point.
        if (getArguments().containsKey("atws.tws.link.tool") && getArguments().containsKey("atws.uri.query")) {
            String webAppUrl = new Uri.Builder().scheme("tws").authority(getArguments().getString("atws.tws.link.tool"))
                    .encodedQuery(getArguments().getString("atws.uri.query")).toString();
            subscription.setWebAppUrl(webAppUrl);
        }
        return subscription;
    }

    public void customLayout(int customLayout) {
        m_customLayout = customLayout;
    }

    @Override
    public String getTitle() {
        return StringUtils.notNull(getOrCreateSubscription().getRealVisionTitle());
    }

    @Override
    public int getWebDrivenLayout() {
        return m_customLayout == Integer.MAX_VALUE ? super.getWebDrivenLayout() : m_customLayout;
    }

    /**
     * Brings the receiver in line with the activity's current PiP state, since the fragment may
     * attach to an activity that is already in PiP.
     */
    private void handlePipButtonReceiver() {
        if (PipUtils.isPipSupported()) {
            Activity activity = getActivity();
            handlePipButtonReceiver(activity.isInPictureInPictureMode());
        }
    }

    private void handlePipButtonReceiver(boolean isInPip) {
        BaseActivity activity = getBaseActivity();
        // The XOR lets the body run only when the wanted state differs from the current one. Being
        // registered while still in PiP, or unregistered while not in PiP, is a no-op.
        if (PipUtils.isPipSupported() && activity != null && m_receiverRegistered ^ isInPip) {
            try {
                if (isInPip) {
                    activity.registerReceiverApiIndependently(m_receiver, new IntentFilter(ACTION_VIDEO_CONTROL), false);
                    m_receiverRegistered = true;
                } else {
                    activity.unregisterReceiver(m_receiver);
                    // On leaving PiP, the chrome client is also given a back press after the
                    // receiver is removed.
                    if (m_videoWebChromeClient != null) {
                        m_videoWebChromeClient.handleBackPressed();
                    }
                    m_receiverRegistered = false;
                }
            } catch (IllegalArgumentException e) {
                logger().err("Error registering / unregistering receiver - invalid state");
            }
        }
    }

    /**
     * Maps PLAY to the action gaining_focus and PAUSE to losing_focus, with an empty data string.
     * Example: PLAY gives {"action":"gaining_focus","data":""}.
     */
    private String getVideoControlMessage(VideoMode mode) throws JSONException {
        JSONObject message = new JSONObject();
        String action = mode == VideoMode.PLAY ? "gaining_focus" : mode == VideoMode.PAUSE ? "losing_focus" : "UNKNOWN";
        message.put("action", action);
        message.put("data", "");
        return message.toString();
    }

    public boolean isVideoFullScreen() {
        // False until the processor has created the chrome client.
        return m_videoWebChromeClient != null && m_videoWebChromeClient.isVideoFullScreen();
    }

    public boolean isWebAppFullScreen() {
        return getOrCreateSubscription().isRealVisionEnabled();
    }

    @Override
    public void loadWebViewData(WebAppUrlHolder holder) {
        BaseBundle args = getArguments();
        // Appends the feed id as the activeFeed query parameter before the base load. A feed id of
        // 7 adds activeFeed=7 to whatever query the URL already has.
        if (args != null && args.containsKey("atws.activity.video.extra_video_feed_id")) {
            String feedId = args.getString("atws.activity.video.extra_video_feed_id");
            Uri baseUri = Uri.parse(holder.getUrl());
            String newUrl = baseUri.buildUpon().appendQueryParameter(VIDEO_FEED_ID_QUERY_KEY, feedId).toString();
            holder.setUrl(newUrl);
        }
        super.loadWebViewData(holder);
    }

    @Override
    public String loggerName() {
        return "VideoFragment";
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        handlePipButtonReceiver();
    }

    @Override
    public boolean onBackPressed() {
        WebView webView = webView();
        logger().log(".onBackPressed() webView=" + webView + "; videoWebChromeClient=" + m_videoWebChromeClient, true);
        // Once the WebView and the chrome client exist, back is always consumed: the chrome client
        // may handle it, otherwise the subscription navigates back. Returning false leaves back to
        // the host.
        if (webView != null && m_videoWebChromeClient != null) {
            boolean handled = m_videoWebChromeClient.handleBackPressed();
            logger().log(" handled by videoWebChromeClient=" + handled, true);
            if (handled) {
                return true;
            }
            getOrCreateSubscription().navigateBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Forces unregistration on detach so the receiver does not outlive the fragment.
        handlePipButtonReceiver(false);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        Activity activity = getActivity();
        // Resets rotation to free sensor mode on every PiP change, undoing any landscape lock from
        // full screen.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        handlePipButtonReceiver(isInPictureInPictureMode);
    }

    @Override
    public void onPipModeCloseWithDismiss() {
        super.onPipModeCloseWithDismiss();
        getSubscription().setPipActive(false);
    }

    public void onToggleWebappSize(final String size, final String title) {
        logger().debug(".onToggleWebappSize() size=" + size + "; title=" + title);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Boolean webAppFullScreen;
                // "regular" and "extended" map to normal and full size, "condensed" requests PiP
                // instead of resizing, and any other value changes nothing. The container and the
                // subscription are updated together, and only when a container is found.
                if (StringUtils.equals(size, "regular")) {
                    webAppFullScreen = false;
                } else if (StringUtils.equals(size, "extended")) {
                    webAppFullScreen = true;
                } else {
                    webAppFullScreen = null;
                    if (StringUtils.equals(size, "condensed")) {
                        VideoContainer container = getContainer(VideoFragment.this);
                        if (container != null) {
                            container.requestPip();
                        }
                    }
                }
                logger().log(".onToggleWebappSize() size=" + size + "; webAppFullScreen=" + webAppFullScreen + "; title=" + title);
                if (webAppFullScreen != null) {
                    VideoContainer container = getContainer(VideoFragment.this);
                    if (container != null) {
                        container.toggleWebAppSize(webAppFullScreen, title);
                        getOrCreateSubscription().setRealVision(webAppFullScreen, title);
                    }
                }
            }
        });
    }

    public void onWebAppBack() {
        // The back request is forwarded only while the fragment is resumed.
        if (isResumed()) {
            VideoContainer containerFragment = locateContainer();
            if (containerFragment != null) {
                containerFragment.onWebAppBack();
            }
        }
    }

    public void webAppFullScreen(boolean isFullscreen, String title) {
        getSubscription().setRealVision(isFullscreen, title);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    /**
     * Prefers a parent fragment acting as container, then the activity. Returns null when neither
     * implements VideoContainer.
     */
    private VideoContainer locateContainer() {
        Fragment parentFragment = getParentFragment();
        return parentFragment instanceof VideoContainer ? (VideoContainer) parentFragment :
                getActivity() instanceof VideoContainer ? (VideoContainer) getActivity() : null;
    }

    public enum VideoMode {
        PLAY,
        PAUSE
    }

    private static RemoteAction videoAction(Context context, int requestCode, int controlType, int iconResourceId, String title) {
        // The request code must differ per control type, because PendingIntents that differ only
        // in their extras would otherwise be treated as the same intent.
        PendingIntent intent = PendingIntent.getBroadcast(context, requestCode,
                new Intent(ACTION_VIDEO_CONTROL).putExtra("atws.activity.video.extra_control_type", controlType), PendingIntent.FLAG_IMMUTABLE);
        Icon icon = Icon.createWithResource(context, iconResourceId);
        return new RemoteAction(icon, title, title, intent);
    }

    public static VideoContainer getContainer(VideoFragment videoFragment) {
        return videoFragment.locateContainer();
    }

    public static ArrayList<RemoteAction> getPipRemoteActions(Context context, VideoMode mode) {
        ArrayList<RemoteAction> actions = new ArrayList<>();
        // Each mode yields one action for the opposite control: PLAY mode offers Pause, and PAUSE
        // mode offers Play.
        switch (mode) {
            case PLAY:
                actions.add(videoAction(context, CONTROL_TYPE_PAUSE, CONTROL_TYPE_PAUSE, android.R.drawable.ic_media_pause, "Pause"));
                break;
            case PAUSE:
                actions.add(videoAction(context, CONTROL_TYPE_PLAY, CONTROL_TYPE_PLAY, android.R.drawable.ic_media_play, "Play"));
                break;
            default:
                Logger2.error("Get video actions error. Unknown video mode = " + mode);
        }
        return actions;
    }

    public static String getControlMessage(VideoFragment external, VideoMode mode) throws JSONException {
        return external.getVideoControlMessage(mode);
    }

    /**
     * These static accessors let VideoWebAppProcessor store the chrome client it creates and read
     * it back.
     */
    public static VideoWebChromeClient getWebChromeClient(VideoFragment that) {
        return that.m_videoWebChromeClient;
    }

    public static void setWebChromeClient(VideoFragment that, VideoWebChromeClient client) {
        that.m_videoWebChromeClient = client;
    }
}
