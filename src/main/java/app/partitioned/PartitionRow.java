package app.partitioned;

import java.util.List;

import app.items.PortfolioRowItem;
import atws.shared.activity.partitions.CymeRexRowType;
import portfolio.Partition;
import portfolio.PositionRecord;

/**
 * A row of the partitioned portfolio: a section, subsection, position, cash or pie row of one
 * partition. A section row's info is its own; rows under a subsection also carry that subsection's
 * info (a subsection row carries its own there too). A position row carries its position (setContract).
 */
public class PartitionRow extends PortfolioRowItem {

    private final CymeRexRowType m_rowType;
    private final Partition m_partition;
    private final RowInfo m_rowInfo;
    private final RowInfo m_subsectionInfo;
    private PartitionRowsAnimation m_animation;

    /** Set by the pie group that binds this row. */
    public PieRowGroup pieRowGroup;

    public PartitionRow(CymeRexRowType rowType, Partition partition, RowInfo rowInfo, RowInfo subsectionInfo) {
        super((PositionRecord) null);
        m_rowType = rowType;
        m_partition = partition;
        m_rowInfo = rowInfo;
        m_subsectionInfo = subsectionInfo;
    }

    /** The position of a position row; null for the other rows. */
    public PositionRecord getPositionRecord() {
        return getDetails();
    }

    /** Only a row that carries a position is traded from. */
    @Override
    public boolean isTradable() {
        return getDetails() != null;
    }

    /**
     * The row's id (the name of its expand animation): its type with its position's conid, else with its info's
     * account key or title, else with its partition's code.
     */
    public String getRowId() {
        String key = selectNext();
        if (key == null && m_rowInfo != null) {
            key = m_rowInfo.getAccountKey() != null ? m_rowInfo.getAccountKey() : m_rowInfo.getTitle();
        }
        if (key == null && m_partition != null) {
            key = m_partition.getCode();
        }
        return m_rowType + ":" + key;
    }

    public CymeRexRowType getRowType() {
        return m_rowType;
    }

    public Partition getPartition() {
        return m_partition;
    }

    public RowInfo getRowInfo() {
        return m_rowInfo;
    }

    public RowInfo getSubsectionInfo() {
        return m_subsectionInfo;
    }

    /** The expand/collapse animation this row takes part in, or null. */
    public PartitionRowsAnimation getAnimation() {
        return m_animation;
    }

    public void setAnimation(PartitionRowsAnimation animation) {
        m_animation = animation;
    }

    /** What a section, subsection or account row shows, and the rows under it. */
    public static class RowInfo {
        private final String m_title;
        private final String m_accountName;
        private final String m_accountKey;
        private final String m_value;
        private final boolean m_account;
        private final boolean m_disabled;
        private final boolean m_sectionTop;
        private final List<ChildRow> m_childRows;

        public RowInfo(String title, String accountName, String accountKey, String value, boolean account,
                       boolean disabled, boolean sectionTop, List<ChildRow> childRows) {
            m_title = title;
            m_accountName = accountName;
            m_accountKey = accountKey;
            m_value = value;
            m_account = account;
            m_disabled = disabled;
            m_sectionTop = sectionTop;
            m_childRows = childRows;
        }

        public String getTitle() {
            return m_title;
        }

        public String getAccountName() {
            return m_accountName;
        }

        public String getAccountKey() {
            return m_accountKey;
        }

        public String getValue() {
            return m_value;
        }

        public boolean isAccount() {
            return m_account;
        }

        public boolean isDisabled() {
            return m_disabled;
        }

        public boolean isSectionTop() {
            return m_sectionTop;
        }

        public List<ChildRow> getChildRows() {
            return m_childRows;
        }

        public boolean hasChildren() {
            return m_childRows != null && !m_childRows.isEmpty();
        }
    }

    /** A row under a section: the account it stands for. */
    public static class ChildRow {
        private final String m_accountId;

        public ChildRow(String accountId) {
            m_accountId = accountId;
        }

        public String getAccountId() {
            return m_accountId;
        }
    }

    /** A group of rows of one kind (e.g. the pie), with its header cell. */
    public abstract static class RowGroup {

        /** The header cell of a group. */
        public interface GroupCell {
            String getId();
        }

        /** A header cell of the group's id, spanning the given number of columns. */
        public static class DefaultGroupCell implements GroupCell {
            private final String m_id;
            private final int m_span;

            public DefaultGroupCell(String id, int span) {
                m_id = id;
                m_span = span;
            }

            @Override
            public String getId() {
                return m_id;
            }

            public int getSpan() {
                return m_span;
            }
        }

        private final String m_id;

        protected RowGroup(String id) {
            m_id = id;
        }

        public String getId() {
            return m_id;
        }

        public abstract CymeRexRowType getType();

        /** Joins the row to this group. */
        public abstract void bindRow(PartitionRow row);

        public abstract GroupCell getHeaderCell();
    }
}
