/*
 * Lists the two section row kinds of the option exercise list. Each is identified by a fixed
 * negative conid, and both share the type value 1.
 */
package atws.activity.exercise;

import app.contracts.ConidExchange;

/**
 * Section row types, matched by the conid of a ConidExchange.
 */
enum OptionExerciseListSectionRowType {

    LONG_POSITIONS_SECTION(1, -123),
    SHORT_POSITIONS_SECTION(1, -234);

    //Section row
    private final int m_type;
    private final int m_conid;

    OptionExerciseListSectionRowType(int type, int conid) {
        m_type = type;
        m_conid = conid;
    }

    /**
     * Scans the values in order and returns the first whose conid equals the exchange's conid; for
     * example, conid -234 gives SHORT_POSITIONS_SECTION. A null exchange or a conid with no match
     * returns null.
     */
    public static OptionExerciseListSectionRowType get(ConidExchange conEx) {
        if (conEx == null) {
            return null;
        }

        int conid = conEx.getConid();
        for (OptionExerciseListSectionRowType type : OptionExerciseListSectionRowType.values()) {
            if (type.conid() == conid) {
                return type;
            }
        }

        return null;
    }

    public int conid() {
        return m_conid;
    }

    public int type() {
        return m_type;
    }
}
