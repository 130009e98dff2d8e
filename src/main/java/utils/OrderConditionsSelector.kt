package utils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A choice between two options (e.g. "<=" and ">=", or submit-if and cancel-if). The options are
 * the first two children the layout gives it, or "≤" and "≥" when it gives none. A tap on the
 * other option, while enabled, selects it and reports the new params; the view's own click
 * listener then hears the tap too.
 */
class OrderConditionsSelector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /** Whether the first option is the selected one. */
    open class Params(val isFirstSelected: Boolean)

    class SelectorParams(isFirstSelected: Boolean, val isEnabled: Boolean = true) : Params(isFirstSelected)

    private var params = SelectorParams(true)
    private var listener: ((SelectorParams) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        ensureOptions()
    }

    private fun ensureOptions() {
        if (childCount >= 2) {
            return
        }
        removeAllViews()
        for (label in arrayOf("\u2264", "\u2265")) {
            addView(TextView(context).apply { text = label; gravity = Gravity.CENTER },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        render()
    }

    fun setParams(newParams: SelectorParams) {
        params = newParams
        ensureOptions()
        render()
    }

    fun setOnParamsChangedListener(l: ((SelectorParams) -> Unit)?) {
        listener = l
    }

    private fun render() {
        for (i in 0 until minOf(childCount, 2)) {
            val option = getChildAt(i)
            val first = i == 0
            option.isSelected = first == params.isFirstSelected
            option.isEnabled = params.isEnabled
            option.setOnClickListener {
                if (params.isEnabled && params.isFirstSelected != first) {
                    params = SelectorParams(first, params.isEnabled)
                    render()
                    listener?.invoke(params)
                }
                performClick()
            }
        }
    }
}
