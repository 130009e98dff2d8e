package tablerow;

import rowstate.ExpandedRowState;
import strategydata.RowKind;

/**
 * Expanded-row state of a strategies table row: the row's key and its kind.
 */
public class RowState extends ExpandedRowState {
    private final RowKind m_kind;

    public RowState(String key, RowKind kind) {
        super(key);
        m_kind = kind;
    }

    public RowKind getKind() {
        return m_kind;
    }

    /** The chart request: the kind and the row key, as "STRATEGY:key". */
    @Override
    public String getRequest() {
        return m_kind.name() + ':' + getKey();
    }
}
