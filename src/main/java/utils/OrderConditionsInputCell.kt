/*
 * Shows an order-condition value as a horizontal row: an input filling the free width, then a unit
 * label. setParams pushes an InputParams into both views while the binding flag is raised, so the
 * text watcher ignores those writes. Only user edits replace the stored params (with the error
 * cleared) and reach the listener.
 */
package utils

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The value field of an order condition: an input with its unit after it. What it shows comes
 * from [InputParams]; each edit is reported with the new value (and the error cleared).
 */
class OrderConditionsInputCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /** The value as typed and whether it is marked wrong. */
    open class Params(val inputValue: String, val isError: Boolean)

    /**
     * isError goes only to Params, so it is read through Params.isError.
     */
    class InputParams(
        val value: String,
        val unitText: String? = null,
        isError: Boolean = false,
        val inputType: Int = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
        val triggerMethod: Any? = null,
        val inputFilters: Array<InputFilter>? = null,
        val placeHolderText: String? = null
    ) : Params(value, isError) {
        /**
         * Copies every setting except the value, and always clears the error flag.
         */
        fun withValue(newValue: String) =
            InputParams(newValue, unitText, false, inputType, triggerMethod, inputFilters, placeHolderText)
    }

    private val input = EditText(context)
    private val unit = TextView(context)
    private var params = InputParams("")
    private var listener: ((InputParams) -> Unit)? = null
    /**
     * True only while setParams writes to the views, so that its setText is not reported as a user
     * edit.
     */
    private var binding = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(unit, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString().orEmpty()
                // Text equal to the stored value is not reported, for example when the same text
                // is set again.
                if (!binding && text != params.value) {
                    params = params.withValue(text)
                    input.error = null
                    listener?.invoke(params)
                }
            }
        })
    }

    fun setParams(newParams: InputParams) {
        // Stored before the views are written, so the watcher compares against the new value.
        params = newParams
        binding = true
        try {
            input.inputType = newParams.inputType
            input.filters = newParams.inputFilters ?: arrayOf()
            input.hint = newParams.placeHolderText
            // Rewriting only changed text keeps the cursor where it is; after a rewrite, the
            // cursor moves to the end.
            if (input.text.toString() != newParams.value) {
                input.setText(newParams.value)
                input.setSelection(input.text.length)
            }
        } finally {
            binding = false
        }
        setUnitText(newParams.unitText)
        // The error message is the placeholder text, or an empty message when there is none.
        input.error = if (newParams.isError) newParams.placeHolderText ?: "" else null
    }

    fun setUnitText(text: CharSequence?) {
        unit.text = text
        // A null or empty unit hides the label, so the input gets the whole row.
        unit.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setOnParamsChangedListener(l: ((InputParams) -> Unit)?) {
        listener = l
    }
}
