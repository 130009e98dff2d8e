package atws.shared.structuredproperty;

/**
 * One row of a compliance annotation's table: a label (title) and its value (subtitle).
 */
public class ComplianceAnnotationTableRow {
    private final String m_title;
    private final String m_subtitle;

    public ComplianceAnnotationTableRow(String title, String subtitle) {
        m_title = title;
        m_subtitle = subtitle;
    }

    public String getTitle() {
        return m_title;
    }

    public String getSubtitle() {
        return m_subtitle;
    }
}
