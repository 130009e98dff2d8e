package mktdata;

/**
 * The market data fields that a record listener asks its record for; EMPTY asks for none.
 */
public final class RecordFlags {

    public static final RecordFlags EMPTY = new RecordFlags(new int[0]);

    private final int[] m_fields;

    private RecordFlags(int[] fields) {
        m_fields = fields;
    }
}
