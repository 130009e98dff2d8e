package atws.activity.navmenu

import atws.app.R

/**
 * The two-factor (authenticator) entry of the navigation menu: a text about the authenticator's
 * state, an optional link and up to two actions the user can take.
 */
open class MenuItemTwoFactorHolder @JvmOverloads constructor(
    key: String?,
    title: String?,
    iconRes: Int?,
    val content: String?,
    val url: String?,
    val primaryAction: Action?,
    val secondaryAction: Action? = null
) : NavMenuItemDescriptor(key, title, iconRes) {

    /**
     * What an action button of the entry starts; textRes is its label.
     */
    enum class Action(val textRes: Int) {
        ADD_USER(R.string.TWO_FACTOR_ADD_USER),
        RECOVER_COMMON(R.string.TWO_FACTOR_RECOVER),
        RECOVER_UUID(R.string.TWO_FACTOR_RECOVER),
        GENERATE_CODE(R.string.TWO_FACTOR_GENERATE_CODE),
        ACTIVATE_VIA_SID(R.string.ACTIVATE)
    }

    /**
     * The action of the entry opened as a single menu item: its primary one.
     */
    fun s(): Action? = primaryAction
}
