package impact;

/** The state of the welcome screen kept across recreation of its host: whether it is ready. */
public class ImpactWelcomeModel {

    /** The analytics name of the welcome screen. */
    public static final String SCREEN_NAME = "Welcome";

    private boolean m_ready;

    public boolean isReady() {
        return m_ready;
    }

    public void setReady(boolean ready) {
        m_ready = ready;
    }
}
