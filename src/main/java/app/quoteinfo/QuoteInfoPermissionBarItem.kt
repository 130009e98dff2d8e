/*
 * Holds one permission-bar entry, its icon given locally or by server id.
 */
package app.quoteinfo

import androidx.annotation.DrawableRes

data class QuoteInfoPermissionBarItem(val id : String, @DrawableRes val iconResId: Int?, val serverIconId: String?)
