package column;

/**
 * An option of a web app column (columns.json "options"): its type and, where it has one, its value.
 */
public final class WebColumnOptionData {

    /** The options the app acts on; the others read as OTHER. */
    public enum Type {
        /** The column sorts by absolute value. */
        ABS_SORT,
        /** The column's values have a history (a chart). */
        HISTORY,
        /** Sorting by the column is slow: the app warns or sorts later. */
        SLOW_SORTING,
        OTHER;

        public static Type of(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    private final String m_name;
    private final String m_value;

    public WebColumnOptionData(String name, String value) {
        m_name = name;
        m_value = value;
    }

    public Type getType() {
        return Type.of(m_name);
    }

    /** The option's name as columns.json gives it. */
    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }
}
