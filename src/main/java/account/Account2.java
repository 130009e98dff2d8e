package account;

import text.StringUtils;

/**
 * The compliance annotation of one account figure (net liquidation, funds on hold, ...): how many
 * notes stand on it and the structured property that holds their text (sent back as an "sp"
 * request to read them). The account summary sends the annotations of all its figures in one
 * value, entries "figure=count:property:subtitle" joined by ';'; a lone annotation is
 * "count:property:subtitle" (property and subtitle may be left out).
 */
public class Account2 {
    private static final String ENTRY_SEPARATOR = ";";

    private final String m_key;
    private final int m_count;
    private final String m_propertyValue;
    private final String m_subtitle;
    private String m_accountCode;

    public Account2(String key, int count, String propertyValue, String subtitle) {
        m_key = key;
        m_count = count;
        m_propertyValue = propertyValue;
        m_subtitle = subtitle;
    }

    /** The annotation of the figure key in the summary's value, or null when it has none. */
    public static Account2 create(String value, String key) {
        if (StringUtils.isEmpty(value) || key == null) {
            return null;
        }
        for (String entry : value.split(ENTRY_SEPARATOR)) {
            int eq = entry.indexOf('=');
            if (eq > 0 && key.equals(entry.substring(0, eq).trim())) {
                Account2 annotation = parse(entry.substring(eq + 1), key);
                return annotation != null && annotation.accountCode() == null ? annotation : null;
            }
        }
        return null;
    }

    /**
     * One annotation "count:property:subtitle", for the figure key (null: none named). A plain account code (the ACCOUNT
     * field of account related data) gives an entry without notes that keeps the code.
     */
    public static Account2 parse(String value, String key) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        String[] parts = value.split(":", 3);
        try {
            return new Account2(key, Integer.parseInt(parts[0].trim()), part(parts, 1), part(parts, 2));
        } catch (NumberFormatException e) {
            Account2 plain = new Account2(key, 0, null, null);
            plain.m_accountCode = value.trim();
            return plain;
        }
    }

    private static String part(String[] parts, int i) {
        return i < parts.length && !StringUtils.isEmpty(parts[i].trim()) ? parts[i].trim() : null;
    }

    /** The figure it stands on (af.foh: the funds on hold of the account details). */
    public String getType() {
        return m_key;
    }

    public int getCount() {
        return m_count;
    }

    public int count() {
        return m_count;
    }

    /** The account code of a plain ACCOUNT value; null for an annotation. */
    public String accountCode() {
        return m_accountCode;
    }

    public String getPropertyValue() {
        return m_propertyValue;
    }

    /** The text shown under the figure (null: the screen's default). */
    public String getSubtitle() {
        return m_subtitle;
    }

    @Override
    public String toString() {
        return "Account2[" + m_key + " count=" + m_count + " property=" + m_propertyValue + " subtitle=" + m_subtitle + "]";
    }
}
