package app.partitioned;

import java.util.List;

import atws.shared.activity.partitions.CymeRexRowType;
import model2.ColumnModelBase;
import portfolio.Partition;

/**
 * A row of the partitioned portfolio: a section, subsection, position, cash or pie row of one
 * partition. A section row's info is its own; rows under a subsection also carry that subsection's
 * info (a subsection row carries its own there too).
 */
public class PartitionRow extends ColumnModelBase {

    private final CymeRexRowType m_rowType;
    private final Partition m_partition;
    private final RowInfo m_rowInfo;
    private final RowInfo m_subsectionInfo;
    private PartitionRowsAnimation m_animation;

    /** Set by the pie group that binds this row. */
    public PieRowGroup pieRowGroup;

    public PartitionRow(CymeRexRowType rowType, Partition partition, RowInfo rowInfo, RowInfo subsectionInfo) {
        m_rowType = rowType;
        m_partition = partition;
        m_rowInfo = rowInfo;
        m_subsectionInfo = subsectionInfo;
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
