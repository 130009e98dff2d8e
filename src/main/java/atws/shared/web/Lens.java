package atws.shared.web;

/**
 * The lens web apps (FinLens and the Impact lens): their code name and where their settings page is.
 */
public enum Lens {
    FIN("finlens", "FinLens Settings"),
    IMPACT("impactlens", "Impact Settings");

    private final String m_codeName;
    private final String m_settingsTitle;

    Lens(String codeName, String settingsTitle) {
        m_codeName = codeName;
        m_settingsTitle = settingsTitle;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The settings page, relative to the web app base. */
    public String settingsRelativeURL() {
        return m_codeName + "/settings";
    }

    public String settingsTitle() {
        return m_settingsTitle;
    }

    /** The lens of the code name; FinLens when none matches. */
    public static Lens byCodeName(String codeName) {
        for (Lens l : values()) {
            if (l.m_codeName.equalsIgnoreCase(codeName == null ? "" : codeName)) {
                return l;
            }
        }
        return FIN;
    }
}
