package atws.shared.activity.base;

/**
 * Where the watchlist that the paper-to-prod migration keeps comes from: the local settings or the
 * cloud copy, of the paper or the live login. getName() is what the migration stores under
 * "watchlist_migrate_source".
 */
public enum WatchlistSource {
    LIVE_CONFIG("live_config"),
    PAPER_CONFIG("paper_config"),
    PAPER_CLOUD("paper_cloud"),
    LIVE_CLOUD("live_cloud");

    private final String m_name;

    WatchlistSource(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
