package atws.shared.activity.partitions;

/**
 * Kinds of rows of the partitioned portfolio: a section and its subsections (which expand), the pie chart of a
 * group, a position, the wizard row, a leg of a position, a cash row and the headers of the cash and metals rows.
 */
public enum CymeRexRowType {
    SECTION,
    SUBSECTION,
    PIE,
    POSITION,
    WIZARD,
    LEG,
    CASH,
    CASH_HEADER_ROW,
    METALS_HEADER_ROW
}
