package atws.shared.ui.table;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A kind of table (watchlist, portfolio, orders, ...) that knows how to build its column layout.
 * Every type registers itself under its id when created, so saved layouts find their type again.
 */
public abstract class LayoutType {

    /** How an order status row lays out its values. */
    public enum LAYOUT_STYLE {
        CONFIGURABLE_COLUMNS_STYLE;

        public boolean containsConfigColumns() {
            return this == CONFIGURABLE_COLUMNS_STYLE;
        }
    }

    private static final Map<String, LayoutType> s_types = new ConcurrentHashMap<>();

    /** The type of a layout built from a bare column list. */
    public static final LayoutType DEFAULT = new LayoutType("DEFAULT") {
        @Override
        public ColumnLayout createLayout(String layoutId) {
            return new ColumnLayout(new ArrayList());
        }
    };

    private final String m_id;
    private final boolean m_impact;

    public LayoutType(String id) {
        this(id, false);
    }

    /**
     * @param impact true for the tables of the impact build
     */
    public LayoutType(String id, boolean impact) {
        m_id = id;
        m_impact = impact;
        s_types.put(id, this);
    }

    /**
     * The registered type of the given id, or null.
     */
    public static LayoutType find(String id) {
        return id != null ? s_types.get(id) : null;
    }

    public static LayoutType fromName(String name) {
        return find(name);
    }

    /** The ids of all registered types. */
    public static java.util.Set<String> ids() {
        return s_types.keySet();
    }

    public abstract ColumnLayout createLayout(String layoutId);

    public String getId() {
        return m_id;
    }

    public String getKey() {
        return m_id;
    }

    public String getName() {
        return m_id;
    }

    @Override
    public String toString() {
        return "LayoutType[" + m_id + (m_impact ? ", impact" : "") + "]";
    }
}
