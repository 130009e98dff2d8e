package atws.shared.ui.component

import android.view.View
import android.widget.TextView
import atws.app.R

/**
 * A "show more / show less" button: its text follows the state, and a tap runs the action (which sets
 * the new state).
 */
class ToggleButtonViewHolder(private val button: View, onClick: () -> Unit) {

    init {
        button.setOnClickListener { onClick() }
        setState(true, false)
    }

    fun setButtonVisible(visible: Boolean) {
        button.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * @param showMore true to offer more details, false to offer fewer
     * @param animate fades the new text in
     */
    fun setState(showMore: Boolean, animate: Boolean) {
        (button as? TextView)?.setText(if (showMore) R.string.SHOW_MORE else R.string.SHOW_LESS)
        if (animate) {
            button.alpha = 0f
            button.animate().alpha(1f).setDuration(200).start()
        }
    }
}
