package atws.shared.columnchooser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PrivacyUtil;

import model2.ColumnModelBase;

/**
 * Shows the value of a web app column for a row in a text view (and, when the layout has one, an
 * icon view) of a view that is not a table cell, e.g. a market data tile.
 */
public class WebAppBasedViewHolder {

    private final WebAppColumn m_column;
    private final View m_parent;
    private final TextView m_textView;
    private final ImageView m_imageView;
    private final boolean m_respectPrivacyMode;

    /**
     * @param imageViewId 0 when the view has no icon
     * @param respectPrivacyMode the value is masked while the privacy mode is on
     */
    public WebAppBasedViewHolder(WebAppColumn column, View parent, int textViewId, int imageViewId, boolean respectPrivacyMode) {
        m_column = column;
        m_parent = parent;
        m_textView = (TextView) parent.findViewById(textViewId);
        m_imageView = imageViewId != 0 ? (ImageView) parent.findViewById(imageViewId) : null;
        m_respectPrivacyMode = respectPrivacyMode;
    }

    public WebAppColumn column() {
        return m_column;
    }

    public TextView textView() {
        return m_textView;
    }

    /** The icon view; null when the view has none. */
    public ImageView getImageView() {
        return m_imageView;
    }

    /** Shows the row's text for the column; no row shows an empty value. */
    public void update(int position, ColumnModelBase row) {
        Integer[] tags = m_column.getFieldIds();
        String text = row == null || tags.length == 0 ? null : row.getCellText(tags[0], null);
        text = text == null ? "" : text;
        if (m_respectPrivacyMode && PrivacyUtil.isPrivacyMode(BaseUIUtil.findActivity(m_parent.getContext()))) {
            text = PrivacyDisplayMode.MASK.getFormattedText(text).toString();
        }
        m_textView.setText(text);
    }
}
