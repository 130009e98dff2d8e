package atws.shared.structuredproperty;

/**
 * One step of a compliance annotation's timeline: its title and its value (null when the backend has none).
 */
public class ComplianceAnnotationTimelineRow {
    private final String m_title;
    private final String m_value;

    public ComplianceAnnotationTimelineRow(String title, String value) {
        m_title = title;
        m_value = value;
    }

    public String getTitle() {
        return m_title;
    }

    public String getValue() {
        return m_value;
    }
}
