package atws.activity.exercise;

import app.items.PortfolioRowItem;

import partitioned.PartitionedSupport;

import portfolio.PositionData;
import portfolio.PositionRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * UI Table row item. Represent a single portfolio position.
 */
public class OptionExerciseListRow extends PortfolioRowItem {

    /**
     * Created on first use and then reused. getChildRows refills this same list rather than
     * replacing it.
     */
    public List m_childRows;

    /**
     * True only for rows built from PositionData, such as the child rows made in getChildRows.
     */
    public final boolean m_section;

    /**
     * Use this constructor for a position row; its child rows are built right away.
     */
    public OptionExerciseListRow(PositionRecord positionRecord) {
        super(positionRecord);
        m_section = false;
        getChildRows();
    }

    /**
     * Use this constructor for a row built from position data, such as a sub-position row.
     */
    public OptionExerciseListRow(PositionData positionData) {
        super(positionData);
        m_section = true;
    }

    @Override
    public boolean isTradable() {
        return m_section;
    }

    @Override
    public boolean isRowEnabled() {
        // Enabled only when details exist and have at least one sub-position.
        return getDetails() != null && !getDetails().getSubPositions().isEmpty();
    }

    /**
     * Builds one child row per sub-position while partitioned support is enabled, otherwise clears them.
     */
    @Override
    public List getChildRows() {
        if (m_childRows == null) {
            m_childRows = new ArrayList();
        }
        PositionRecord positionRecord = getData().getPosition();

        if (PartitionedSupport.isEnabled() && positionRecord != null) {
            // Rebuilds when the count differs or any child row holds a different sub-position.
            if (!holdsSubPositions(m_childRows, positionRecord)) {
                m_childRows.clear();

                for (PositionRecord subPosition : (Collection<PositionRecord>) positionRecord.getSubPositions().values()) {
                    PositionData positionData = new PositionData();
                    positionData.setPosition(subPosition);

                    OptionExerciseListRow row = new OptionExerciseListRow(positionData);

                    m_childRows.add(row);
                }
            }
        } else {
            // Children are dropped when partitioned support is off or the row has no position
            // record.
            m_childRows.clear();
        }

        return m_childRows;
    }

    /** A header (section) row: it carries no position, so a click on it opens nothing. */
    public boolean isSectionRow() {
        return getDetails() == null;
    }

    /** The position that a click on the row opens. */
    public PositionRecord getRecord() {
        return getDetails();
    }

    public boolean hasSectionType() {
        return getSectionType() != null;
    }

    public OptionExerciseListSectionRowType getSectionType() {
        return OptionExerciseListSectionRowType.get(getData().getConidEx());
    }

    @Override
    public String toString() {
        return "OptionExerciseListRow[position=" + getData() + ']';
    }
}
