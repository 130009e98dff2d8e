/*
 * Holds a price as a double plus how to print it: with decimal places, as a fraction over a
 * denominator, or as a quote mark followed by extra digits. formatValue builds the text through
 * toDecimalString or toFractionString, which both rest on wholePart and fractionString. It caches
 * that text until a setter clears it. The static helpers do side-dependent arithmetic on raw
 * doubles, where Double.MAX_VALUE means no value.
 */
package control;

import java.math.BigDecimal;

import text.StringUtils;
import utils.AlertManager;
import utils.Logger2;
import utils.NumberUtils;

public class PriceValue {
	public final double value;
	public int decimals = 2;
	public int denominator;
	public int digitsInLastPosition;
	public String text; // cached value

	public PriceValue(double val) {
		value = val;
	}

	public PriceValue(double val, int denominator) {
		value = val;
		this.denominator = denominator;
	}

	/**
	 * 'B' adds one to tickSize and other sides subtract one, floored at zero: 'S' with 0.5 gives
	 * 0, while a null or MAX_VALUE tickSize gives MAX_VALUE.
	 */
	public static double adjustByTick(char side, Double tickSize) {

		double value;

		if (tickSize == null || tickSize == Double.MAX_VALUE) {
			value = Double.MAX_VALUE;
		} else {
			final short factor = (side == 'B' ? (short) 1 : (short) -1);
			value = Math.max(0, tickSize.doubleValue() + factor);
		}

		return value;

	}

	/**
	 * The reverse step of adjustByTick, except that null counts as 0, so 'S' with null gives 1.
	 */
	public static double subtractTick(char side, Double tickSize) {

		double value;

		if (tickSize != null && tickSize.doubleValue() == Double.MAX_VALUE) {
			value = Double.MAX_VALUE;
		} else {
			double dTickSize = (tickSize != null) ? tickSize.doubleValue() : 0;
			value = (dTickSize == Double.MAX_VALUE) ? 0 : Math.max(0, dTickSize + (side == 'B' ? -1 : 1));
		}

		return value;
	}

	/*-------------------------
	 * adjust order price by cents/dollars
	 * -------------------------*/
	public static double addOrSubtract(char side, double val, double orderPrice) {

		double res;

		if (orderPrice == Double.MAX_VALUE || val == Double.MAX_VALUE) {
			res = Double.MAX_VALUE;
		} else {

			// The local orderprice holds val and delta holds orderPrice; 'B' adds and other sides
			// subtract. BigDecimal.valueOf works from each double's shortest text, so 0.1 plus 0.2
			// gives exactly 0.3.
			BigDecimal orderprice = BigDecimal.valueOf(val);
			BigDecimal delta = BigDecimal.valueOf(orderPrice);

			res = side == 'B' ? orderprice.add(delta).doubleValue() : orderprice.subtract(delta).doubleValue();

		}
		return res;

	}

	/*-------------------------
	 * adjust order price by cents/dollars
	 * -------------------------*/
	public static double subtractReversed(char side, double orderPrice, double val) {

		double res;

		if (val == Double.MAX_VALUE || orderPrice == Double.MAX_VALUE) {
			res = Double.MAX_VALUE;
		} else {
			BigDecimal orderprice = BigDecimal.valueOf(orderPrice);
			BigDecimal delta = BigDecimal.valueOf(val);

			// orderPrice 10 and val 12.5 give 2.5 for 'B' and -2.5 for 'S'.
			res = side == 'B' ? delta.subtract(orderprice).doubleValue() : orderprice.subtract(delta).doubleValue();
		}
		return res;

	}

	/**
	 * Inverse of amountFromPrice: on the first side a 2 percent charge turns 102 into 102 / 1.02 =
	 * 100, and "amt" subtracts the charge instead. A side that is neither first nor second gives
	 * MAX_VALUE.
	 */
	public static final double priceFromAmount(double spreadCharge, double amount, String chargeType, boolean use1stLeg, boolean use2ndLeg, char side) {
		if (Logger2.isUnset(spreadCharge))
			return Double.MAX_VALUE;
		final double multiplier = (spreadCharge / (double) 100);

		if (isFirstSide(use1stLeg, use2ndLeg, side)) {
			return StringUtils.isEqual(chargeType, "amt") ? amount - spreadCharge : amount / (1 + multiplier);
		} else if (isSecondSide(use1stLeg, use2ndLeg, side)) {
			return StringUtils.isEqual(chargeType, "amt") ? amount + spreadCharge : amount / (1 - multiplier);
		}
		return Double.MAX_VALUE;
	}

	/**
	 * Base 100 with charge 2 gives 102 on the first side and 98 on the second, whether chargeType
	 * is "amt" or a percent.
	 */
	public static double amountFromPrice(double basePrice, double spreadCharge, String chargeType, boolean use1stLeg, boolean use2ndLeg, char side) {
		if (Logger2.isUnset(basePrice) || Logger2.isUnset(spreadCharge))
			return Double.MAX_VALUE;

		final double multiplier = (spreadCharge / (double) 100);

		if (isFirstSide(use1stLeg, use2ndLeg, side)) {
			return StringUtils.isEqual(chargeType, "amt") ? basePrice + spreadCharge : basePrice * (1 + multiplier);
		} else if (isSecondSide(use1stLeg, use2ndLeg, side)) {
			return StringUtils.isEqual(chargeType, "amt") ? basePrice - spreadCharge : basePrice * (1 - multiplier);
		}

		return Double.MAX_VALUE;
	}

	public static String scaledString(double val, int decimals) {
		return Long.toString(scaledInt(val, decimals));
	}

	public static int scaledInt(double val, int decimals) {
		// Scales by the decimals count itself: 0.5 with decimals 2 gives 1, back to 0.5, then
		// times 10, so 5.
		double factor = decimals;
		return (int) (NumberUtils.round(val * factor) / factor * 10);
	}

	/*-----------------------------------------------------------------------
	 * Values whose spread type is not an amount are percent and are converted
	 * to amounts relative to theoBasis before they are compared.
	 * -----------------------------------------------------------------------*/
	public static boolean isWorseThan(double theoBasis, double newPrice, double originalPrice, String spreadTypeUserVal, String spreadTypeNewOrder) {

		if (newPrice == Double.MAX_VALUE || originalPrice == Double.MAX_VALUE || theoBasis == Double.MAX_VALUE) {
			return false; // can't  compare
		}
		boolean bWorse = false;

		if (!StringUtils.isEqual(spreadTypeNewOrder, "amt")) {
			originalPrice = (originalPrice * theoBasis) / 100;
		}

		if (!StringUtils.isEqual(spreadTypeUserVal, "amt")) {
			newPrice = (newPrice * theoBasis) / 100;
		}

		// With theoBasis 200, a percent newPrice of 1 becomes 2 and an "amt" originalPrice of 3
		// stays 3, so the result is worse.
		bWorse = (originalPrice > newPrice) ? true : false;

		return bWorse;
	}

	/*-------------------------
	 * Return true IFF the user value slot is undefined
	 * -------------------------*/
	public static boolean isUnset(Double spreadUserValue) {
		return (spreadUserValue == null || spreadUserValue == Double.MAX_VALUE);
	}

	/**
	 * With both legs set, both tests hold, and callers that check isFirstSide first take that
	 * branch.
	 */
	public static boolean isFirstSide(boolean use1stLeg, boolean use2ndLeg, char side) {
		return (side == 'B' && use1stLeg) || ('S' == side && use2ndLeg);
	}

	public static boolean isSecondSide(boolean use1stLeg, boolean use2ndLeg, char side) {
		return ('S' == side && use1stLeg) || (side == 'B' && use2ndLeg);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PriceValue other = (PriceValue) obj;
		// Only value counts, so 0.5 at two decimals equals 1/2 over 2.
		return StringUtils.areEqual(value, other.value);
	}

	@Override
	public int hashCode() {
		// Folds -0.0 into 0.0, because their Double hash codes differ.
		return Double.valueOf(value == 0 ? 0.0 : value).hashCode();
	}

	public final String formatValue(boolean showCommas) {
		if (StringUtils.isEmpty(text)) {
			if (value == Double.MAX_VALUE) {
				text = "";
			} else {
				if (denominator == 0) {
					// Double.toString skips rounding, so 3 prints as 3.0.
					if (decimals == 0) {
						text = Double.toString(value);
					} else {
						text = toDecimalString();
					}
				} else {
					text = toFractionString();
				}
			}
		}
		// toString and toDisplayString take the AlertManager.wrapBidi path, and formatPlain takes
		// the other.
		if (showCommas) {
			return AlertManager.wrapBidi(text).toString();
		} else {
			return text;
		}
	}

	public void setDecimals(int dec) {
		text = null;
		decimals = dec;
	}

	public void setDigitsInLastPosition(int digitsLast) {
		text = null;
		digitsInLastPosition = digitsLast;
	}

	/**
	 * @return the fractional part of the value as text
	 */
	public String fractionString() {
		if (value == Double.MAX_VALUE)
			return "0";
		// This is the absolute fraction, so -2.25 and 2.25 both give 0.25; the sign comes from
		// wholeString or toFractionString.
		double v = Math.abs(value - (int) value);
		if (denominator == 0) {
			long x = 1;
			for (int i = decimals; i > 0; i--) {
				x = x * 10;
			}
			// The modulo handles a carry: 2.999 at two decimals gives 99.9, which rounds to 100
			// and prints as 00, while wholePart gives 3, so the text is 3.00.
			int v3 = (int) (NumberUtils.round(v * x));
			return NumberUtils.zeroPad((int) (Math.abs(v3) % x), decimals);
		}

		v = v * denominator;
		int num = (int) (value <= -1 ? Math.abs(v) : v);
		if (digitsInLastPosition == 0) {
			// 2.375 over 8 gives 3/8; a zero numerator gives empty text.
			return num == 0 ? "" : utils.StringUtils.concat(Integer.toString(num), "/", Integer.toString(denominator));
		}
		// For 101.515625 over 32 with digitsInLastPosition 10, v is 16.5, 16 is padded to the two
		// digits of 32, and fractionDigits(0.5) gives 5, so the result is '165.
		return utils.StringUtils.concat("'", NumberUtils.zeroPad(num, Integer.toString(denominator).length()), fractionDigits(v - num));
	}

	/**
	 * @param v
	 * @return digits for last position (the value)
	 */
	public final String fractionDigits(double v) {
		return scaledString(v, digitsInLastPosition);
	}

	/**
	 * @return whole number portion of the value
	 */
	public int wholePart() {
		long x = 1;
		for (int i = decimals; i > 0; i--) {
			x = x * 10;
		}
		// Rounds at decimals places before truncating, so it agrees with the carry in
		// fractionString; MAX_VALUE counts as 0.
		double v3 = (value != Double.MAX_VALUE) ? value * x : 0;
		return (int) (NumberUtils.round(v3) / x);
	}

	/**
	 * @return whole part of value
	 */
	public String wholeString() {
		String s = Integer.toString(wholePart());
		// Between -1 and 0 the whole part is 0, so the sign is added here and -0.25 prints as
		// -0.25, not 0.25.
		return (value < 0 && !s.startsWith("-")) ? ("-" + s) : s;
	}

	/**
	 * @return separator between whole and fractional part (".", " " or empty)
	 */
	public String decimalSeparator() {
		return (digitsInLastPosition == 0) ? ((denominator == 0) ? "." : " ") : "";
	}

	@Override
	public String toString() {
		return formatValue(true);
	}

	/** The price as shown to the user, with group separators. */
	public String toDisplayString() {
		return formatValue(true);
	}

	/**
	 * @return description of price as a decimal
	 */
	public final String toDecimalString() {
		return new StringBuffer().append(wholeString()).append('.').append(fractionString()).toString();
	}

	public final String toFractionString() {
		String numStr = fractionString();
		int intVal = wholePart();
		// With a zero whole part the result is 0'165, or 3/8 or -3/8 alone, or 0 for a zero value.
		if (intVal == 0) {
			if (digitsInLastPosition != 0) {
				return (value < 0) ? "-0" + numStr : "0" + numStr;
			}
			return (value < 0) ? "-" + numStr : (value > 0) ? numStr : "0";
		}

		if (StringUtils.isEmpty(numStr)) {
			return Integer.toString(intVal);
		}

		// Gives 2 3/8 for 2.375 over 8, and 101'165 for the quote example.
		return new StringBuffer(Integer.toString(intVal)).append(decimalSeparator()).append(numStr).toString();
	}

	public double getValue() {
		return value;
	}

	public double doubleValue() {
		return value;
	}

	public double getPriceValue() {
		return value;
	}

	/**
	 * Return price as Double
	 *
	 * @return double
	 */
	public Double toDoubleObject() {
		return new Double(value);
	}

	public String formatPlain() {
		return formatValue(false);
	}

}
