package portfolio;

/**
 * What the portfolio knows of a position that has no contract id: no contract can be looked up
 * for it, so the position itself is all there is.
 */
public class PositionInfo {
    private final PositionRecord m_position;

    public PositionInfo(PositionRecord position) {
        m_position = position;
    }

    public PositionRecord position() {
        return m_position;
    }
}
