package ddmodel;

/**
 * The row that offers to enroll the user's accounts in direct debit; single when the user has one
 * account to enroll.
 */
public class DdEnroll extends DdItem {

    private final boolean m_single;

    public DdEnroll(boolean single) {
        super(ENROLL);
        m_single = single;
    }

    public boolean isSingle() {
        return m_single;
    }
}
