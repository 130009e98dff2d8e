/*
 * Reconfigures the hosting activity when the video enters or leaves full screen. Entering hides
 * the toolbar, locks the orientation to landscape, makes the window full screen with the screen
 * kept on, and dims the system bars; leaving reverses each step. The activity is taken from the
 * VideoWebAppProcessor, and when it is null nothing happens beyond logging.
 */
package atws.activity.video;

import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import atws.activity.base.BaseActivity;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.ActivityWebHost;

public class FullScreenChromeClient extends VideoWebChromeClient {

    private final VideoWebAppProcessor processor;
    private final OrientationEventListener orientationListener;

    public FullScreenChromeClient(VideoWebAppProcessor processor, View nonFullScreenVideoLayout, ViewGroup fullScreenVideoLayout, ActivityWebHost activityWebHost, OrientationEventListener orientationListener) {
        super(nonFullScreenVideoLayout, fullScreenVideoLayout, activityWebHost);
        this.processor = processor;
        this.orientationListener = orientationListener;
    }

    @Override
    public void onFullScreenChanged(boolean isFullScreen) {
        BaseActivity activity = (BaseActivity) processor.getActivity();
        VideoWebAppProcessor.loggerOf(processor).debug(".onToggledFullScreen(fullScreen=" + isFullScreen + "), activity=" + activity);
        if (activity != null) {
            BaseUIUtil.setVisibleOrGone(activity.getTwsToolbar(), !isFullScreen);
            // Entering full screen locks to either landscape direction through the sensor; leaving
            // returns to free sensor rotation. The supplied orientation listener is enabled in
            // both cases.
            activity.setRequestedOrientation(isFullScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            orientationListener.enable();

            Window window = activity.getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            // Both flags are set or cleared together, and the changed attributes take effect only
            // once they are passed back through setAttributes.
            if (isFullScreen) {
                winParams.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                winParams.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            window.setAttributes(winParams);
            window.getDecorView().setSystemUiVisibility(isFullScreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
