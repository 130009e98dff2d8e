package app.partitioned;

/**
 * One slice of the partition pie, as the partition query gives it (id, colour "c", price point "pt",
 * conid "cl", start and end angle "pas"/"pae"), with the label and value text it shows.
 */
public class PieEntry {

    private String m_id;
    private String m_color;
    private String m_pricepoint;
    private int m_conidx;
    private int m_start;
    private int m_end;
    private String m_label;
    private String m_valueText;

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    /** The colour as given ("#RRGGBB" or "#AARRGGBB"); a totals entry keeps its label here. */
    public String getColor() {
        return m_color;
    }

    public void setColor(String color) {
        m_color = color;
    }

    public void setColor(int color) {
        m_color = String.format("#%08X", color);
    }

    public String getPricepoint() {
        return m_pricepoint;
    }

    public void setPricepoint(String pricepoint) {
        m_pricepoint = pricepoint;
    }

    public int getConidx() {
        return m_conidx;
    }

    public void setConidx(int conidx) {
        m_conidx = conidx;
    }

    public void setStart(int start) {
        m_start = start;
    }

    public void setEnd(int end) {
        m_end = end;
    }

    /** Degrees. */
    public float getStartAngle() {
        return m_start;
    }

    public float getEndAngle() {
        return m_end;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    public String getValueText() {
        return m_valueText;
    }

    public void setValueText(String valueText) {
        m_valueText = valueText;
    }
}
