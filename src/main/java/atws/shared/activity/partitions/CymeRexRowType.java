package atws.shared.activity.partitions;

/**
 * Kinds of rows of the partitioned portfolio: a section and its subsections (which expand), the pie chart of a
 * group and a position.
 */
public enum CymeRexRowType {
    SECTION,
    SUBSECTION,
    PIE,
    POSITION
}
