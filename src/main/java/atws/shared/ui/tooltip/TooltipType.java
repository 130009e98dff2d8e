package atws.shared.ui.tooltip;

import atws.app.R;
import atws.shared.persistent.AppConfig;

/**
 * The tooltips the app offers, with their texts. An introduction tooltip is shown once: showing it
 * marks it as seen in the app config. Help tooltips are shown whenever asked for; DUMMY is a
 * tooltip built by hand, with no texts of its own.
 */
public enum TooltipType {
    DUMMY(0, 0, false),
    ACCOUNT_MENU_INTRODUCTION(R.string.TOOLTIP_ACCOUNT_MENU_TITLE, R.string.TOOLTIP_ACCOUNT_MENU_TEXT, true),
    CHART_TRADER(R.string.TOOLTIP_CHART_TRADER_TITLE, R.string.TOOLTIP_CHART_TRADER_TEXT, true),
    LOGIN_PAPER_LIVE(R.string.TOOLTIP_LOGIN_PAPER_LIVE_TITLE, R.string.TOOLTIP_LOGIN_PAPER_LIVE_TEXT, true),
    WATCHLIST_LIBRARY(R.string.WATCHLIST_LIBRARY, R.string.WATCHLIST_TOOLTIP_MESSAGE, true),
    PNL_INFO(R.string.TOOLTIP_PNL_INFO_TITLE, R.string.TOOLTIP_PNL_INFO_TEXT, false),
    PNL_UNAVAILABLE_INFO(R.string.TOOLTIP_PNL_UNAVAILABLE_TITLE, R.string.TOOLTIP_PNL_UNAVAILABLE_TEXT, false),
    PRESET_ERROR_HELP(R.string.TOOLTIP_PRESET_ERROR_HELP_TITLE, R.string.TOOLTIP_PRESET_ERROR_HELP_TEXT, false);

    private final int m_titleId;
    private final int m_textId;
    private final boolean m_showOnce;

    TooltipType(int titleId, int textId, boolean showOnce) {
        m_titleId = titleId;
        m_textId = textId;
        m_showOnce = showOnce;
    }

    public int titleId() {
        return m_titleId;
    }

    public int textId() {
        return m_textId;
    }

    private String shownKey() {
        return "TOOLTIP_SHOWN_" + name();
    }

    /**
     * False for an introduction that was shown already.
     */
    public boolean shouldBeShown() {
        return !m_showOnce || AppConfig.instance == null || !AppConfig.instance.getBoolean(shownKey(), false);
    }

    /**
     * Called when the tooltip appears: an introduction is not shown again.
     */
    public void onShown() {
        if (m_showOnce && AppConfig.instance != null) {
            AppConfig.instance.putBoolean(shownKey(), true);
        }
    }
}
