package atws.activity.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Orientation listener of the video web app: enabled when the video enters or leaves fullscreen, it
 * stops listening once the activity is finishing or its orientation is no longer locked.
 */
public class VideoOrientationListener extends OrientationEventListener {

    private final VideoWebAppProcessor m_processor;
    private final Activity m_activity;

    public VideoOrientationListener(VideoWebAppProcessor processor, Context context, Activity activity) {
        super(context);
        m_processor = processor;
        m_activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        if (m_activity.isFinishing() || m_activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            VideoWebAppProcessor.loggerOf(m_processor).debug(".onOrientationChanged(" + orientation + ") orientation not locked: listener disabled");
            disable();
        }
    }
}
