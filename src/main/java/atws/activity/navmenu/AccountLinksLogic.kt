package atws.activity.navmenu

/**
 * The links of the menu's Account section (links type ACCOUNT_NEW, or ACCOUNT_CHINESE on CN builds;
 * NavMenuAdapter).
 */
class AccountLinksLogic : NavMenuLinksLogic()
