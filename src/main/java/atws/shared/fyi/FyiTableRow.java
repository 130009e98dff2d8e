package atws.shared.fyi;

import feature.fyi.lib.model.FYINotification;
import fyi.DisclaimerId;
import model2.ColumnModelBase;
import text.StringUtils;

/**
 * A row of the FYI list: one notification (or, at the end of a list that has more, the row that loads the next
 * page). An expanded row is opened; one whose disclaimer the user asked for shows the disclaimer.
 */
public class FyiTableRow extends ColumnModelBase {

    /** How far a row is open. */
    public enum FyiRowState {
        CLOSED,
        OPENED,
        DISCLAIMER;

        public boolean isOpened() {
            return this != CLOSED;
        }
    }

    /** What the row knows of its notification: its disclaimer (id, text, read) and its extended text. */
    public class FyiRowData {
        private boolean m_disclaimerRead;
        private String m_disclaimer;
        private String m_extendedHtml;

        public String getId() {
            return getRowId();
        }

        public FYINotification getNotification() {
            return m_notification;
        }

        /** The id of the notification's disclaimer; one without a code (equal to none) when it has none. */
        public DisclaimerId getDisclaimerId() {
            String id = m_notification != null ? m_notification.getDisclaimerId() : null;
            return new DisclaimerId(StringUtils.isEmpty(id) ? null : id);
        }

        public boolean isDisclaimerRead() {
            return m_disclaimerRead;
        }

        public void setDisclaimerRead(boolean read) {
            m_disclaimerRead = read;
        }

        public String getDisclaimer() {
            return m_disclaimer;
        }

        public void setDisclaimer(String disclaimer) {
            m_disclaimer = disclaimer;
        }

        public String getExtendedHtml() {
            return m_extendedHtml;
        }

        public void setExtendedHtml(String extendedHtml) {
            m_extendedHtml = extendedHtml;
        }

        /** No disclaimer text to show, or it was read and the user did not ask for it again. */
        public boolean isDisclaimerHidden() {
            return StringUtils.isEmpty(m_disclaimer) || (m_disclaimerRead && !m_disclaimerRequested);
        }

        /** The data changed: the row's state follows. */
        public void notifyChanged() {
            refreshState();
        }

        @Override
        public String toString() {
            return "FyiRowData[" + getRowId() + "]";
        }
    }

    private final FYINotification m_notification;
    private final FyiRowData m_data = new FyiRowData();
    private FyiRowState m_state = FyiRowState.CLOSED;
    private boolean m_disclaimerRequested;

    public FyiTableRow(FYINotification notification) {
        m_notification = notification;
    }

    /** The row at the end of the list that loads the next page. */
    public static FyiTableRow loadMoreRow() {
        return new FyiTableRow(null);
    }

    public boolean isLoadMoreRow() {
        return m_notification == null;
    }

    public String getRowId() {
        return m_notification != null ? m_notification.getId() : "";
    }

    public FyiRowData getItem() {
        return m_data;
    }

    public FyiRowData getData() {
        return m_data;
    }

    public FyiRowData fyiData() {
        return m_data;
    }

    public FYINotification getRecord() {
        return m_notification;
    }

    public FYINotification notification() {
        return m_notification;
    }

    public FyiRowState getState() {
        return m_state;
    }

    public FyiRowState state() {
        return m_state;
    }

    public FyiRowState rowState() {
        return m_state;
    }

    public FyiRowState getPanel() {
        return m_state;
    }

    /**
     * Closed while collapsed (the row expander marks the expanded row with setHidden(true)); expanded, it shows the
     * disclaimer when the user asked for one that is loaded.
     */
    public void refreshState() {
        m_state = !getFilter() ? FyiRowState.CLOSED
                : m_disclaimerRequested && !StringUtils.isEmpty(m_data.getDisclaimer()) ? FyiRowState.DISCLAIMER : FyiRowState.OPENED;
    }

    @Override
    public void setHidden(boolean expanded) {
        super.setHidden(expanded);
        refreshState();
    }

    /**
     * A notification's row is bound and expanded by its holder (the list's row adapter) in every build: the impact
     * build's FYI list (app.fyi.FyiRowAdapter, ImpactFyiSubscription's row clicks) too, whose other rows are disabled.
     */
    @Override
    public boolean isRowEnabled() {
        return true;
    }

    /** The row's id, by which the row expander finds it again. */
    @Override
    public String selectNext() {
        return getRowId();
    }

    public void setDisclaimerRequested(boolean requested) {
        m_disclaimerRequested = requested;
        refreshState();
    }

    /** The title line: the notification's title. */
    public String symbol() {
        return m_notification != null ? StringUtils.notNull(m_notification.getTitle()) : "";
    }

    public String symbolText() {
        return symbol();
    }

    /** The text under the title: the notification's text. */
    public String description() {
        return m_notification != null ? StringUtils.notNull(m_notification.getText()) : "";
    }

    public String descriptionText() {
        return description();
    }

    /** A notification without title shows its text in the title line. */
    public boolean showDescriptionAsTitle() {
        return StringUtils.isEmpty(symbol()) && !StringUtils.isEmpty(description());
    }

    @Override
    public String toString() {
        return "FyiTableRow[" + getRowId() + ", " + m_state + "]";
    }
}
