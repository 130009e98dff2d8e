package app.portfolio.rows;

import android.view.View;
import android.view.ViewStub;

/** The title above the portfolio list: its stub is inflated when the holder is made. */
public class ListTitleHolder {
    private final View m_view;

    public ListTitleHolder(ViewStub stub) {
        m_view = stub == null ? null : stub.inflate();
    }

    /** The inflated title; null when the layout has no title stub. */
    public View getView() {
        return m_view;
    }
}
