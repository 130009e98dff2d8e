package bulletins;

/**
 * A page that shows bulletins, told when its pager puts it on or off the screen.
 */
public interface BulletinViewer {

    void onScreen(boolean onScreen);
}
