package fyi;

/**
 * The range of a tunable FYI property: the range the user chose (min, max), or the range it may
 * take with its step, written "min|max" or "min|max|step".
 */
public class FyiBounds {

    private final String m_encoded;

    public FyiBounds(String encoded) {
        m_encoded = encoded;
    }

    public FyiBounds(float min, float max) {
        this(format(min) + "|" + format(max));
    }

    private static String format(float value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Float.toString(value);
    }

    public String encode() {
        return m_encoded;
    }

    @Override
    public String toString() {
        return m_encoded;
    }
}
