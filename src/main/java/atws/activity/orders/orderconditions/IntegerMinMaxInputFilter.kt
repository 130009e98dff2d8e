package atws.activity.orders.orderconditions

import java.math.BigInteger
import utils.Logger
import utils.ValidatingInputFilter

class IntegerMinMaxInputFilter(private val minMaxIntRange: IntRange) : ValidatingInputFilter() {

    companion object {
        private val maxInteger = BigInteger.valueOf(Int.MAX_VALUE.toLong())
        private val minInteger = BigInteger.valueOf(Int.MIN_VALUE.toLong())
        private val allowedSigns = listOf("+", "-", "")
    }

    private val logger = Logger("IntegerMinMaxInputFilter")

    /**
     * Accepts integers inside the range; otherwise a number that fits into Int,
     * or a lone sign / empty string while the value is still being typed.
     */
    override fun isInputValid(newValueString: String) = newValueString.toIntOrNull()?.let {
        minMaxIntRange.contains(it)
    } ?: try {
        val parsed = BigInteger(newValueString)
        parsed.compareTo(maxInteger) != 1 && parsed.compareTo(minInteger) != -1
    } catch (e: NumberFormatException) {
        logger.log("Failed to parse $newValueString as BigInteger")
        // "", "-" and "+" fail to parse but are accepted so a number can still be typed. Text like
        // "abc" is rejected.
        allowedSigns.contains(newValueString)
    }
}
