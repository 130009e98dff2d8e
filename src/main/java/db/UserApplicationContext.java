package db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message that the server sends for the user to see (as a toast, snackbar or bottom sheet):
 * its text, an optional link, how it is to be shown and the actions it offers.
 */
public class UserApplicationContext {
    private final String m_message;
    private final String m_linkText;
    private final String m_displayRule;
    private final List<ActionItem> m_actions;
    private final String m_url;
    private final String m_title;

    /** One button of the message: its caption and the link it opens. */
    public static class ActionItem {
        private final String m_caption;
        private final String m_url;

        public ActionItem(String caption, String url) {
            m_caption = caption;
            m_url = url;
        }

        public String getCaption() { return m_caption; }

        public String getUrl() { return m_url; }
    }

    public UserApplicationContext(String message, String linkText, String displayRule, List<ActionItem> actions, String url, String title) {
        m_message = message;
        m_linkText = linkText;
        m_displayRule = displayRule;
        m_actions = actions == null ? Collections.<ActionItem>emptyList() : Collections.unmodifiableList(new ArrayList<>(actions));
        m_url = url;
        m_title = title;
    }

    public String getMessage() { return m_message; }

    public String getLinkText() { return m_linkText; }

    public String getDisplayRule() { return m_displayRule; }

    /** The actions, never null. */
    public List<ActionItem> getActions() { return m_actions; }

    public String getUrl() { return m_url; }

    public String getTitle() { return m_title; }
}
