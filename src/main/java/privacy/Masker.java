package privacy;

/** Hides user names and other private values in logs. */
public class Masker {
    /** Keeps the first and last character of values longer than 4, e.g. "jsmith" -> "j****h"; shorter ones become "****". */
    public static String mask(String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        if (value.length() <= 4) {
            return "****";
        }
        return value.charAt(0) + "****" + value.charAt(value.length() - 1);
    }
}
