package app.orders;

import android.graphics.Color;

import orders.OrderRecord3;

/**
 * A name and value row of an order or alert panel, with the colours it is drawn in. A row of a
 * record (an alert of the alerts list) takes its texts from the record.
 */
public class OrderRowItem extends BaseOrderRow {

    private final String m_primaryText;
    private final String m_secondaryText;
    private final int m_textColor;
    private final int m_backgroundColor;

    public OrderRowItem(String primaryText, String secondaryText, int textColor, int backgroundColor) {
        super(null, null);
        m_primaryText = primaryText;
        m_secondaryText = secondaryText;
        m_textColor = textColor;
        m_backgroundColor = backgroundColor;
    }

    public OrderRowItem(OrderRecord3 record, BaseOrderRow parent) {
        super(record, parent);
        m_primaryText = null;
        m_secondaryText = null;
        m_textColor = Color.BLACK;
        m_backgroundColor = Color.TRANSPARENT;
    }

    public String getPrimaryText() {
        return m_primaryText;
    }

    public String getSecondaryText() {
        return m_secondaryText;
    }

    public int getTextColor() {
        return m_textColor;
    }

    public int getBackgroundColor() {
        return m_backgroundColor;
    }
}
