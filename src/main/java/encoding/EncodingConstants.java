package encoding;

/**
 * Delimiters of the stored texts.
 */
public class EncodingConstants {

    /** Delimits the entries of a map stored inside another stored map. */
    public static final String NESTED_SEPARATOR = vb.MessageHolder.DELIMITER + vb.MessageHolder.DELIMITER;
}
