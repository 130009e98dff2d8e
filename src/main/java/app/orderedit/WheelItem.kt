/*
 * Wheel picker entry that only supplies the drawable for its items, while click handling and the
 * selected item go to BaseEditor.
 */
package app.orderedit

import android.view.View
import android.view.ViewGroup
import atws.shared.ui.component.BaseEditor
import h5.DrawableIds

class WheelItem(container: ViewGroup, wheelItemClickListener: View.OnClickListener, selectedItem: String) : BaseEditor(container, wheelItemClickListener, selectedItem) {
    override fun itemResId(): Int {
        return DrawableIds.wheel_item
    }
}
