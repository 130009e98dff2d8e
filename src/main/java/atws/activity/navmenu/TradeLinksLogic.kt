package atws.activity.navmenu

/**
 * The links of the menu's Trade section (links type "trade", NavMenuAdapter).
 */
class TradeLinksLogic : NavMenuLinksLogic()
