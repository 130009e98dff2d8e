/*
 * Drives the views under one root from a single ConfigItem. setData stores the item and calls
 * refresh, which derives the loading view, the message and the link button from it. refresh can be
 * called again to redraw the same state.
 */
package ui.dialog;

import android.view.View;
import android.widget.TextView;

import atws.shared.app.BaseClient;
import atws.shared.util.BaseUIUtil;

import cqe.ConfigItem;

import resources.ViewIds;

import text.StringUtils;

/**
 * Shows a server (CQE) response in a dialog: a loading view while it is awaited (null data), then
 * its message and, when it has one, a button that opens its link.
 */
public class DialogViewHelper {

    private final View m_root;
    private ConfigItem m_data;

    public DialogViewHelper(View root) {
        m_root = root;
    }

    public void setData(ConfigItem data) {
        m_data = data;
        refresh();
    }

    public void refresh() {
        // With no root, setData only stores the item, and refresh does nothing.
        if (m_root == null) {
            return;
        }
        // The L7 view shows only while the data is null, so it goes as soon as any item arrives,
        // even one with no message or link.
        BaseUIUtil.setVisibleOrGone(m_root.findViewById(ViewIds.L7), m_data == null);
        TextView message = m_root.findViewById(ViewIds.CQE_SERVICE_MESSAGE);
        if (message != null) {
            // The message shows only for a non-null item with a non-empty message, and its text is
            // parsed from HTML.
            boolean hasMessage = m_data != null && StringUtils.isNotEmpty(m_data.getMessage());
            message.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
            if (hasMessage) {
                message.setText(BaseUIUtil.htmlToSpanned(m_data.getMessage()));
            }
        }
        TextView link = m_root.findViewById(ViewIds.CQE_VIEW_TASKS_BUTTON);
        if (link != null) {
            final String url = m_data != null ? m_data.getLink() : null;
            boolean hasLink = StringUtils.isNotEmpty(url);
            link.setVisibility(hasLink ? View.VISIBLE : View.GONE);
            if (hasLink) {
                // With no caption the button shows the URL itself.
                link.setText(StringUtils.isNotEmpty(m_data.getLinkCaption()) ? m_data.getLinkCaption() : url);
                // The listener captures this call's url, so a click opens the link of the item
                // shown when it was bound.
                link.setOnClickListener(v -> BaseClient.getInstance().openUrl(v.getContext(), url));
            }
        }
    }
}
