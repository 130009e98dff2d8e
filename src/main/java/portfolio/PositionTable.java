package portfolio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The positions of one account by conid, in the order they arrived; a position already held is
 * replaced by its update.
 */
public class PositionTable {

    /** What the portfolio screens read of a position. */
    public interface PositionInfo {
        String getConid();

        int getConidInt();

        String getAccount();

        String getSymbol();

        String getDisplayName();

        String getCurrency();

        String getPosition();

        String getMarketValue();

        String getAverageCost();

        String getUnrealizedPnl();

        String getRealizedPnl();

        String getDailyPnl();

        boolean isSubPosition();

        /** The option strike; null for other types. */
        String getStrike();

        /** The option right (C or P); null for other types. */
        String getRight();

        /** Hidden positions (the user hid them) are left out of the portfolio lists. */
        boolean isHidden();

        /** The security type code of the position's contract. */
        String getType();

        /** The quantity held (the position's size). */
        default String getQuantity() {
            return getPosition();
        }

        /** The quantity in the other unit (e.g. cash for a fractional position); null where none. */
        String getAltQuantity();

        /** A position that may only be closed. */
        boolean isClosed();
    }

    private final Map<Integer, PositionInfo> m_positions = new LinkedHashMap<>();

    /** Adds the position, or replaces the one with the same conid. */
    public synchronized void put(PositionInfo position) {
        m_positions.put(position.getConidInt(), position);
    }

    public synchronized PositionInfo get(int conid) {
        return m_positions.get(conid);
    }

    public synchronized PositionInfo remove(int conid) {
        return m_positions.remove(conid);
    }

    public synchronized boolean contains(int conid) {
        return m_positions.containsKey(conid);
    }

    public synchronized int size() {
        return m_positions.size();
    }

    public synchronized List<PositionInfo> positions() {
        return new ArrayList<>(m_positions.values());
    }

    public synchronized void clear() {
        m_positions.clear();
    }
}
