package db;

/**
 * A wizard that the server asks the app to show (e.g. the rating wizard): b() is its type and
 * c() what triggered it.
 */
public class WizardData {
    private final String m_type;
    private final String m_trigger;

    public WizardData(String type, String trigger) {
        m_type = type;
        m_trigger = trigger;
    }

    /** The wizard's type, e.g. "RATING_WIZARD". */
    public String b() { return m_type; }

    /** What triggered the wizard. */
    public String c() { return m_trigger; }

    @Override
    public String toString() { return "WizardData[" + m_type + ", " + m_trigger + "]"; }
}
