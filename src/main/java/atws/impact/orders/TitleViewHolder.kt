/*
 * Holds the views of a title bar that has a "source" and a "target" section; each title is written
 * into both sections, while the secondary title and back navigation exist only in the source
 * section.
 */
package atws.impact.orders

import android.content.Context
import android.view.View
import android.widget.TextView

import atws.app.R

internal class TitleViewHolder(titleView: View) {
    private val sourceView: View = titleView.findViewById(R.id.source)
    private val titleView: TextView = sourceView.findViewById(R.id.titleLabelTextViewS)
    private val secondaryTitleView: TextView = sourceView.findViewById(R.id.secondaryTitleTextViewS)
    private val targetTitleView: TextView =
        titleView.findViewById<View>(R.id.target).findViewById(R.id.titleLabelTextViewT)

    val context: Context get() = sourceView.context

    /** The title's text view (the source one), e.g. for a title decoration. */
    fun titleView(): TextView = titleView

    /**
     * Does nothing when the source section has no back_navigation view.
     */
    fun setBackNavigationListener(listener: View.OnClickListener?) {
        sourceView.findViewById<View?>(R.id.back_navigation)?.setOnClickListener(listener)
    }

    /**
     * Makes the secondary title visible on every call, even when the text is null.
     */
    fun setSecondaryTitle(title: CharSequence?) {
        secondaryTitleView.visibility = View.VISIBLE
        secondaryTitleView.text = title
    }

    fun setTitle(titleText: CharSequence) {
        titleView.text = titleText
        targetTitleView.text = titleText
    }
}
