/*
 * A timestamp's row in the spreads list. It keeps its element rows split, so the adapter can list
 * the active ones before the inactive ones.
 */
package spreadtable;

import spreads.SpreadTimestamp;

import java.util.List;

/** The spreads of one timestamp of a group, split into active and inactive SpreadElementRows. */
public class SpreadTimestampRow implements SpreadRow {
    private final SpreadTimestamp m_timestamp;
    /**
     * The lists are kept as given, not copied, so a caller's later changes show here.
     */
    private final List m_active;
    private final List m_inactive;

    public SpreadTimestampRow(SpreadTimestamp timestamp, List active, List inactive) {
        m_timestamp = timestamp;
        m_active = active;
        m_inactive = inactive;
    }

    @Override
    public int getType() {
        return TYPE_TIMESTAMP;
    }

    public SpreadTimestamp getTimestamp() {
        return m_timestamp;
    }

    public List getActive() {
        return m_active;
    }

    public List getInactive() {
        return m_inactive;
    }
}
