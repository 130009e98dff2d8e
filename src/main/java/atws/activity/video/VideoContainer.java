package atws.activity.video;

/**
 * The activity or parent fragment that holds a VideoFragment: it gets the web app's back, size and
 * picture-in-picture requests.
 */
public interface VideoContainer {

    void onWebAppBack();

    void requestPip();

    void toggleWebAppSize(boolean isFullscreen, String title);
}
