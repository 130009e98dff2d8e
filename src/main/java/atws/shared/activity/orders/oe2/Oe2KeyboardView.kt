/*
 * An on-screen numeric keypad that turns key taps into text edits and delivers them two ways, each
 * only if it is set: as a TextTransform to the registered CharacterClickListener, and as committed
 * text on the InputConnection. Digit, decimal and minus keys all go through insertText, and
 * backspace goes through deleteCharacter. setInputType toggles the decimal key and reveals the
 * extra rows and the minus key for signed input. Backspace also repeats while held, through
 * RepeatClickTouchListener.
 */
package atws.shared.activity.orders.oe2

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import atws.shared.util.BaseUIUtil
import resources.DrawableIds
import resources.LayoutIds
import resources.ViewIds
import utils.JsonUtils

class Oe2KeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private val minusKey: View
    private val firstExtraRow: View
    private val secondExtraRow: View
    /**
     * Receives a transform rather than the new string, so the owner applies it to whatever text it
     * currently holds.
     */
    var m_onCharacterClickedListener: CharacterClickListener? = null
    var inputConnection: InputConnection? = null

    init {
        // Inflates the keypad layout into this view itself; every findViewById below depends on it
        // running first.
        JsonUtils.inflateInto(this, LayoutIds.keyboard, true)

        orientation = HORIZONTAL

        findViewById<View>(ViewIds.keyboard_zero).setOnClickListener(::onZeroClicked)
        findViewById<View>(ViewIds.keyboard_one).setOnClickListener(::onOneClicked)
        findViewById<View>(ViewIds.keyboard_two).setOnClickListener(::onTwoClicked)
        findViewById<View>(ViewIds.keyboard_three).setOnClickListener(::onThreeClicked)
        findViewById<View>(ViewIds.keyboard_four).setOnClickListener(::onFourClicked)
        findViewById<View>(ViewIds.keyboard_five).setOnClickListener(::onFiveClicked)
        findViewById<View>(ViewIds.keyboard_six).setOnClickListener(::onSixClicked)
        findViewById<View>(ViewIds.keyboard_seven).setOnClickListener(::onSevenClicked)
        findViewById<View>(ViewIds.keyboard_eight).setOnClickListener(::onEightClicked)
        findViewById<View>(ViewIds.keyboard_nine).setOnClickListener(::onNineClicked)
        findViewById<View>(ViewIds.keyboard_decimal).setOnClickListener(::onDecimalClicked)

        minusKey = findViewById(ViewIds.keyboard_minus)
        minusKey.setOnClickListener(::onMinusClicked)

        val backspaceKey = findViewById<View>(ViewIds.keyboard_backspace)
        backspaceKey.foreground = AppCompatResources.getDrawable(context, DrawableIds.backspace_foreground)
        // The touch listener only schedules repeats and returns false, so the click listener set
        // next still fires the ordinary single delete.
        backspaceKey.setOnTouchListener(RepeatClickTouchListener())
        backspaceKey.setOnClickListener(::onBackspaceClicked)

        firstExtraRow = findViewById(ViewIds.keyboard_first_extra_row)
        secondExtraRow = findViewById(ViewIds.keyboard_second_extra_row)
    }

    private fun onZeroClicked(view: View) {
        insertText("0")
    }

    private fun onOneClicked(view: View) {
        insertText("1")
    }

    private fun onDecimalClicked(view: View) {
        insertText(".")
    }

    private fun onTwoClicked(view: View) {
        insertText("2")
    }

    private fun onThreeClicked(view: View) {
        insertText("3")
    }

    private fun onFourClicked(view: View) {
        insertText("4")
    }

    private fun onFiveClicked(view: View) {
        insertText("5")
    }

    private fun onSixClicked(view: View) {
        insertText("6")
    }

    private fun onSevenClicked(view: View) {
        insertText("7")
    }

    private fun onEightClicked(view: View) {
        insertText("8")
    }

    private fun onNineClicked(view: View) {
        insertText("9")
    }

    private fun onMinusClicked(view: View) {
        insertText("-")
    }

    private fun onBackspaceClicked(view: View) {
        deleteCharacter()
    }

    /**
     * Example: with listener text "12", tapping 3 yields "123"; the connection separately commits
     * "3" and places the cursor after it.
     */
    fun insertText(text: String) {
        m_onCharacterClickedListener?.onCharacterClicked(object : TextTransform {
            override fun transform(currentText: String): String {
                return currentText + text
            }
        })

        inputConnection?.commitText(text, 1)
    }

    fun deleteCharacter() {
        // Removes the last character of the listener's text, so "12.5" becomes "12."; an empty
        // string stays empty.
        m_onCharacterClickedListener?.onCharacterClicked(object : TextTransform {
            override fun transform(text: String): String {
                return text.dropLast(1)
            }
        })

        inputConnection?.apply {
            // getSelectedText returns null when nothing is selected. In that case one character
            // before the cursor is deleted; otherwise committing empty text replaces the
            // selection.
            val selectedText = getSelectedText(0)
            if (selectedText == null) {
                deleteSurroundingText(1, 0)
            } else {
                commitText("", 1)
            }
        }
    }

    fun setInputType(type: Int) {
        // Matches by equality, so a combined value such as TYPE_CLASS_NUMBER or
        // TYPE_NUMBER_FLAG_DECIMAL hits no branch; each flag has to be passed in its own call.
        when (type) {
            InputType.TYPE_CLASS_NUMBER -> BaseUIUtil.setVisibleOrInvisible(findViewById<View>(ViewIds.keyboard_decimal), false)
            InputType.TYPE_NUMBER_FLAG_DECIMAL -> BaseUIUtil.setVisibleOrInvisible(findViewById<View>(ViewIds.keyboard_decimal), true)
            InputType.TYPE_NUMBER_FLAG_SIGNED -> {
                firstExtraRow.visibility = VISIBLE
                secondExtraRow.visibility = VISIBLE
                minusKey.visibility = VISIBLE
            }
        }
    }

    interface CharacterClickListener {
        fun onCharacterClicked(transform: TextTransform)
    }

    interface TextTransform {
        fun transform(text: String): String
    }

    /**
     * Allows users to tap and hold buttons to perform button clicks rapidly.
     */
    private class RepeatClickTouchListener : View.OnTouchListener {
        private val hitRect: Rect = Rect()
        private var touchedView: View? = null
        /**
         * Handler() binds to the looper of the thread that creates the listener, and the repeated
         * performClick calls run there.
         */
        private val handler: Handler = Handler()
        private val repeatRunnable: Runnable = object : Runnable {
            override fun run() {
                touchedView?.performClick()
                // Re-posts itself, giving one click every 100 ms until stopRepeat removes it.
                handler.postDelayed(this, 100L)
            }
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchedView = v
                    // The first repeat comes after 400 ms. Holding for 950 ms produces repeat
                    // clicks at 400, 500, … 900 ms, six in all, plus the view's normal click on
                    // release.
                    handler.postDelayed(repeatRunnable, 400L)
                }
                MotionEvent.ACTION_MOVE -> {
                    v.getHitRect(hitRect)
                    // getHitRect is in parent coordinates while the event's x and y are relative
                    // to the view, so left and top are added before the containment test; sliding
                    // off the key cancels the repeat.
                    if (!hitRect.contains(v.left + event.x.toInt(), v.top + event.y.toInt())) {
                        stopRepeat()
                    }
                    // else: Events received for a View even when the finger is moved out of that View.
                    // Hence, do nothing when move event is received and finger is still within the View.
                }
                else -> stopRepeat()
            }
            // Not consuming the event lets the view keep its own pressed state and click handling.
            return false
        }

        /**
         * Also reached for UP and CANCEL; removing the callback does nothing when none is pending.
         */
        fun stopRepeat() {
            handler.removeCallbacks(repeatRunnable)
        }
    }
}
