package app.orders;

import model2.ColumnModelBase;

/**
 * A name and value row of an order or alert panel, with the colours it is drawn in.
 */
public class OrderRowItem extends ColumnModelBase {

    private final String m_primaryText;
    private final String m_secondaryText;
    private final int m_textColor;
    private final int m_backgroundColor;

    public OrderRowItem(String primaryText, String secondaryText, int textColor, int backgroundColor) {
        m_primaryText = primaryText;
        m_secondaryText = secondaryText;
        m_textColor = textColor;
        m_backgroundColor = backgroundColor;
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
