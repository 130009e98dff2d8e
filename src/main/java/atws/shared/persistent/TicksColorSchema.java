package atws.shared.persistent;

/**
 * Colours of price ticks: REGULAR shows up-ticks green and down-ticks red, INVERSE the other way round (the custom in
 * Chinese and Japanese markets). The code name is what the settings store.
 */
public enum TicksColorSchema {
    REGULAR("regular"),
    INVERSE("inverse");

    private final String m_codeName;

    TicksColorSchema(String codeName) {
        m_codeName = codeName;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The schema of the code name, or null when none matches. */
    public static TicksColorSchema byCodeName(String codeName) {
        for (TicksColorSchema s : values()) {
            if (s.m_codeName.equals(codeName)) {
                return s;
            }
        }
        return null;
    }
}
