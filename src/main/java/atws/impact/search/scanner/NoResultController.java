package atws.impact.search.scanner;

import android.view.View;
import android.widget.TextView;

/**
 * The "no result" block of a list: a message, optional details and an image under one root. With no message the
 * block is hidden; details show only when given and when their view is a text view.
 */
public class NoResultController {
    private final View m_root;
    private final TextView m_message;
    private final View m_details;
    private final View m_image;

    public NoResultController(View root, int messageId, int detailsId, int imageId) {
        m_root = root;
        m_message = root.findViewById(messageId);
        m_details = root.findViewById(detailsId);
        m_image = root.findViewById(imageId);
    }

    public void setMessage(String message, String details) {
        boolean show = message != null;
        if (m_message != null) {
            m_message.setText(message);
            m_message.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (m_image != null) {
            m_image.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (m_details != null) {
            if (m_details instanceof TextView) {
                ((TextView) m_details).setText(details);
            }
            m_details.setVisibility(show && details != null ? View.VISIBLE : View.GONE);
        }
    }

    public View root() {
        return m_root;
    }
}
