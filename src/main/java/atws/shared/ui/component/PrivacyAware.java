package atws.shared.ui.component;

/**
 * Interface which should implemented by all views which are aware about Privacy Mode and support it.
 */
public interface PrivacyAware {

    public boolean privacyMode();

    /**
     * Turns privacy mode on or off for this view.
     */
    public void privacyMode( boolean privacyMode );
}
