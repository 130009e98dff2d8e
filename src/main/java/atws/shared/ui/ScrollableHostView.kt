/*
 * Lets the host always scroll when scrollDirection is 0 and defers to NestedScrollableHost for
 * every other value.
 */
package atws.shared.ui

import android.content.Context

class ScrollableHostView(context: Context) : NestedScrollableHost(context) {

    override fun canScroll(scrollDirection: Int, dx: Float): Boolean {
        return if (scrollDirection == 0) {
            true
        } else super.canScroll(scrollDirection, dx)
    }
}
