/*
 * Looks up the StringIds.text resource through ResourceStrings on every call.
 */
package app.resources

import app.resources2.ResourceStrings
import resources.StringIds

object AppStrings {
    fun getText(): String {
        return ResourceStrings.getString(StringIds.text)
    }
}
