package bulletins;

import java.util.Set;
import java.util.TreeSet;

import db.FileSinkImpl;

/**
 * The ids of the bulletins that the user dismissed, kept in user storage as a comma separated list
 * so that a dismissed popup bulletin doesn't pop up again.
 */
public class BulletinId {
    private final Set<Integer> m_dismissed = new TreeSet<>();

    /** Reads what serialize wrote; unreadable parts are skipped. */
    public BulletinId(String serialized) {
        if (serialized == null) {
            return;
        }
        for (String part : serialized.split(",")) {
            try {
                if (part.trim().length() > 0) {
                    m_dismissed.add(Integer.valueOf(part.trim()));
                }
            } catch (NumberFormatException e) {
                // not an id
            }
        }
    }

    public synchronized boolean isNotDismissed(FileSinkImpl bulletin) {
        return bulletin.id() == null || !m_dismissed.contains(bulletin.id());
    }

    /** Marks the bulletin dismissed; false when it already was or has no id. */
    public synchronized boolean markDismissed(FileSinkImpl bulletin) {
        return bulletin.id() != null && m_dismissed.add(bulletin.id());
    }

    public synchronized void clear() {
        m_dismissed.clear();
    }

    public synchronized String serialize() {
        StringBuilder sb = new StringBuilder();
        for (Integer id : m_dismissed) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "BulletinId[" + serialize() + "]";
    }
}
