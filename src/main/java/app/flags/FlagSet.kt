/*
 * Records save and view events as a sequence of power-of-two codes in the inherited IntFlags list.
 * It can OR them into one bitmask, where a zero entry clears everything before it, or render them
 * as a pipe-separated trail of readable labels.
 */
package app.flags

import app.marketdata.IntFlags

open class FlagSet : IntFlags() {
    /**
     * Example: entries 1, 2, 0, 8, 16 reach 3, drop to 0 at the zero entry, then end at 24. Only
     * events after the last view success survive.
     */
    fun getCombinedFlags(): Int {
        var combinedFlags = 0
        for (value in getValues()) {
            // a zero entry clears everything combined so far
            combinedFlags = if (value.toInt() == 0) value.toInt() else combinedFlags or value.toInt()
        }
        return combinedFlags
    }

    fun addSaveInvoked() {
        add(1)
    }

    fun addSaveFailed() {
        add(2)
    }

    fun addSaveTimeout() {
        add(4)
    }

    fun addViewAttempt() {
        add(8)
    }

    fun addViewFailed() {
        add(16)
    }

    /** A view that succeeded: the failures before it no longer count (a zero entry clears them). */
    fun addViewSuccess() {
        add(0)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        for (value in getValues()) {
            if (sb.length > 0) {
                sb.append("|")
            }
            // Values without a label, such as 0, add nothing but a separator, and only when text
            // is already present.
            when (value.toInt().toInt()) {
                1 -> sb.append("save invoked")
                2 -> sb.append("save failed")
                4 -> sb.append("save fail by timeout")
                8 -> sb.append("view attempt")
                16 -> sb.append("view failed")
                32 -> sb.append("view gen. attempt")
                64 -> sb.append("view gen. failed")
            }
        }
        return sb.toString()
    }

    companion object
}
