package control;

import app.study.RatioFormatter;
import resources.AppStrings;
import text.StringUtils;
import utils.AlertManager;
import utils.Logger2;
import utils.NumberUtils;

/**
 * Rules for formatting and parsing prices.
 */
public class PriceRule implements RatioFormatter {

	public int decimals;
	public int digitsInLastPosition;
	public int denominator;
	public String source;
	public boolean enabled = false;
	public Integer type;
	public boolean fractional;

	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one. parsePrice
	 * returns it for "none" or empty input.
	 */
	public static final Double SENTINEL_MIN = Double.MIN_VALUE;
	public static final Double SENTINEL_MAX = Double.MAX_VALUE;
	/**
	 * Resolved once, when the class loads.
	 */
	public static final String NONE_TEXT = AppStrings.getString(AppStrings.NONE_LABEL);

	public PriceRule() {
	}

	/**
	 * Build a copy of the given rule
	 * 
	 * @param origRule
	 */
	public static PriceRule copy(PriceRule origRule) {
		// enabled is not copied, so the copy starts disabled.
		PriceRule rule = new PriceRule();
		rule.setType(origRule.type);
		rule.setSource(origRule.source);
		rule.setDecimals(origRule.decimals);
		rule.setDenominator(origRule.denominator);
		rule.setDigitsInLastPosition(origRule.digitsInLastPosition);
		rule.setFractional(origRule.fractional);
		return rule;
	}

	/**
	 * Build a default PriceRule instance
	 * 
	 * @return a rule with 2 decimals
	 */
	public static PriceRule createDefault() {
		PriceRule rule = new PriceRule();
		rule.setDecimals(2);

		return rule;
	}

	/**
	 * Build a rule from its type and source
	 */
	public static PriceRule create(Integer type, String source) {
		PriceRule rule = new PriceRule();

		rule.setType(type);
		rule.setSource(source);

		// Default is 2 decimals. Type 1 replaces the decimals with the source. Types 2 and 3 set
		// only the denominator and keep 2 decimals. Type 4 reads "digits,denominator", so "2,32"
		// gives 2 digits over 32.
		rule.setDecimals(2);

		if (type != null && !StringUtils.isEmpty(source)) {
			switch (type) {
			case 1:
				rule.setDecimals(Integer.parseInt(source));
				break;
			case 2:
				rule.setDenominator(Integer.parseInt(source));
				break;
			case 3:
				rule.setDenominator(Integer.parseInt(source));
				break;
			case 4:
				// A type 4 source without a comma, or any non-numeric source, throws here.
				int comma = source.indexOf(',');
				int digits = Integer.parseInt(source.substring(0, comma));
				int denominator = Integer.parseInt(source.substring(comma + 1));
				rule.setDenominator(denominator);
				rule.setDigitsInLastPosition(digits);
				break;
			default:
				break;
			}
		}

		return rule;
	}

	public static boolean isMaxSentinel(Double value) {
		// Uses equals, so null gives false.
		return SENTINEL_MAX.equals(value);
	}

	public static boolean isNoneText(CharSequence candidate) {
		return NONE_TEXT.equals(candidate);
	}

	public static boolean isMinSentinel(Double value) {
		return SENTINEL_MIN.equals(value);
	}

	/** No price: null, or one of the empty-entry sentinels. */
	public static boolean isNoValue(Double value) {
		return value == null || isMaxSentinel(value) || isMinSentinel(value);
	}

	/** Type 3 shows fractions without a zero whole part ("3/8" rather than "0 3/8"). */
	public boolean isCompact() {
		return type != null && type == 3;
	}

	/**
	 * Parse number with fractional price based on local PriceRule
	 * 
	 * @param input
	 * @return the parsed value
	 */
	public final PriceValue parseFraction(String input) {

		// determine fraction start
		int fractionStart = input.indexOf('\'');

		// determine end of string
		int inLength = input.length();

		// workout sign (assume > 0)
		int sign = 1;

		if (input.startsWith("-"))
			sign = -1;

		// build up the absolute value of the price
		int abswhole = 0;

		if (fractionStart != 0) {
			abswhole = new Double(
					Double.parseDouble(input.substring(0, (fractionStart == -1)
							? inLength
							: fractionStart))).intValue();
		}

		double absfraction = 0;

		// An apostrophe as the last character means there are no fractional digits.
		if ((fractionStart != -1) && (fractionStart != (inLength - 1))) {
			double tickSize = 1.0 / (denominator * digitsInLastPosition);
			PriceValue _tick = toPriceValue(tickSize);
			String tmpVal = _tick.fractionString().replace("'", "");
			String tickString = tmpVal;
			// Only as many digits are read as the tick's own fraction string has; the rest of the
			// input is ignored.
			int fractionEnd = Math.min(fractionStart
					+ tickString.length() + 1, inLength);

			int fractionalDigits = Integer.parseInt(input.substring(
					fractionStart + 1, fractionEnd));

			// Rounds to the nearest tick. For example, with denominator 32 and 2 digits, "5'165"
			// gives 165/10/32 = 0.515625, which is 33 ticks of 1/64, so the value is 5.515625.
			absfraction = (int) Math.floor(1.0 * fractionalDigits / 10 / (1.0 * denominator) / tickSize + 0.5);
			absfraction = absfraction * tickSize;
		}
		double value = (absfraction + Math.abs(abswhole)) * sign;

		// add digits in last position
		PriceValue priceValue = new PriceValue(value, denominator);
		priceValue.setDigitsInLastPosition(digitsInLastPosition);
		return priceValue;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String formatRatio(long ratioLhs, long ratioRhs) {
		// Uses floating division, so a zero ratioRhs gives an infinite or NaN value rather than an
		// exception.
		return toPriceValue(1.0 * ratioLhs / ratioRhs).toString();
	}

	public void setFractional(boolean fractional) {
		this.fractional = fractional;
	}

	public boolean isFractional() {
		return fractional;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return the decimals
	 */
	public int getDecimals() {
		return decimals;
	}

	/**
	 * @param decimals the decimals to set
	 */
	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	/**
	 * @return the denominator
	 */
	public int getDenominator() {
		return denominator;
	}

	/**
	 * @param denominator the denominator to set
	 */
	public void setDenominator(int denominator) {
		this.denominator = denominator;
	}

	/**
	 * Set digits in last position
	 * 
	 * @param digitsInLastPosition number of digits in last position
	 */
	public void setDigitsInLastPosition(int digitsInLastPosition) {
		this.digitsInLastPosition = digitsInLastPosition;
	}

	/**
	 * Convert double value to PriceValue
	 * 
	 * @param v
	 * @return the price value
	 */
	public PriceValue toPriceValue(double v) {

		// create appropriate pricevalue object depending on fraction denominator
		PriceValue priceValue = (denominator == 0 ? new PriceValue(v)
				: new PriceValue(v, denominator));

		// set optional parameters
		if (decimals != 0) {
			// A rule with 0 decimals leaves the PriceValue default of 2 in place.
			priceValue.setDecimals(decimals);
		}
		if (digitsInLastPosition != 0) {
			priceValue.setDigitsInLastPosition(digitsInLastPosition);
		}

		return priceValue;
	}

	/**
	 * Convert double value to PriceValue if possible
	 * 
	 * @param value
	 * @return the price value or null
	 */
	public PriceValue toPriceValueOrNull(Double value) {
		return (value == null) ? null : toPriceValue(value.doubleValue());
	}

	/** The value snapped to this rule, or null for none: the same as toPriceValueOrNull. */
	public PriceValue findPriceValue(Double value) {
		return toPriceValueOrNull(value);
	}

	/**
	 * Parse number according to local pricerule
	 * 
	 * @param input
	 * @return the parsed value or null
	 */
	public PriceValue parse(String input) {
		return parseOrLog(input, false);
	}

	/**
	 * Parse number according to local pricerule
	 * 
	 * @param input
	 * @param silent do not log failures
	 * @return the parsed value or null
	 */
	public PriceValue parseOrLog(String input, boolean silent) {

		if (StringUtils.isEmpty(input)) {
			return null;
		}

		// The input is cleaned before any parser sees it.
		input = AlertManager.stripBidiMarks(input);

		// parsed value, return null if input is invalid
		PriceValue parsed = null;

		try {
			// Digits in last position take precedence over the denominator, and the denominator
			// over decimals.
			if (!hasDigitsInLastPosition()) {
				parsed = (denominator == 0) ? parsePrice(input, decimals)
						: parseDenominator(input);
			} else {
				parsed = parseFraction(input);
			}
		} catch (Exception ex) {
			// Any exception returns null. It is logged unless silent is set or Logger2.matches("
			// ", input) holds.
			if (!Logger2.matches(" ", input) && !silent) {
				Logger2.logError(String.format("Failed to parse '%s'", input), ex);
			}
		}
		return parsed;
	}

	public double parseDouble(String input) {
		PriceValue priceValue = parse(input);
		// A failed parse maps to MAX_VALUE, the unset marker used by PriceValue.
		return (priceValue != null) ? priceValue.toDoubleObject() : Double.MAX_VALUE;
	}

	public Double parseBoxed(String input) {
		PriceValue priceValue = parse(input);
		return (priceValue != null) ? priceValue.toDoubleObject() : null;
	}

	/**
	 * @param s the string to parse as any price
	 * @return the parsed value
	 */
	public PriceValue parseAny(String s) {
		// Picks the parser by the presence of '/' and ignores digitsInLastPosition. Parse errors
		// propagate to the caller.
		return (s.indexOf('/') == -1) ? parsePrice(s, decimals)
				: parseDenominator(s);
	}

	public boolean usesFraction() {
		return denominator != 0 && !hasDigitsInLastPosition();
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("PriceRule[");
		sb.append("decimals=").append(decimals);
		sb.append(", denominator=").append(denominator);
		sb.append(", digitsInLastPosition=").append(digitsInLastPosition);
		sb.append("]");
		return sb.toString();
	}

	/*-------------------------
	 * @return true IIF {@link #digitsInLastPosition} != 0
	 * -------------------------*/
	public boolean hasDigitsInLastPosition() {
		return digitsInLastPosition != 0;
	}

	/**
	 * Parse number with a whole part and a fraction
	 * 
	 * @param numDenoString
	 * @return the parsed value
	 */
	public final PriceValue parseDenominator(String numDenoString) {

		// determine if the value has an integer value
		int space = numDenoString.indexOf(' ');
		// Accepts "W N/D", "N/D", "W N" and "W". For example, "-1 3/8" gives -(1 + 3/8) = -1.375.
		boolean isFractionOnly = space == -1;

		if (isFractionOnly)
			space = 0;

		// work out where the fraction starts
		int slash = numDenoString.indexOf('/', space);

		// abort early in case of fraction only entry and no denominator
		if (isFractionOnly && slash < 0)
			return new PriceValue(Integer.parseInt(numDenoString), denominator);

		// extract denominator which is either a number or the fraction
		int fractionEnd = (slash == -1) ? numDenoString.length() : slash;
		// Without a slash the rule's denominator applies, so "1 3" with denominator 8 gives 1.375.
		int rawDenominator = denominator;

		if (slash != -1) {
			rawDenominator = Integer.parseInt(numDenoString.substring(slash + 1));
		}

		// work out sign
		int sign = 1;

		if (numDenoString.startsWith("-")) {
			sign = -1;
		}

		// extract integral and numerator parts
		String integralString = (space == 0)
				? null
				: numDenoString.substring(sign == -1 ? 1 : 0, space);

		String numeratorString = numDenoString.substring((space == 0) ? (sign == -1
				? space + 1
				: space) : (space + 1), fractionEnd);

		// construct value
		long numerator = StringUtils.isEmpty(integralString) ? 0 : Long.parseLong(integralString);

		double value = sign * (numerator + 1d * Long.parseLong(numeratorString.trim()) / rawDenominator);

		// The typed denominator is used only for the value. The result carries the rule's
		// denominator.
		return new PriceValue(value, denominator);
	}

	/**
	 * @param s the string to parse as decimal price
	 * @return the parsed value
	 */
	public static PriceValue parsePrice(String s, int adjustment) {

		String stripped = utils.StringUtils.strip(s);

		// deal both with "none" and "NONE" (i.e. lower case or upper
		// case) but don't check any mixed case
		double value = (!s.equalsIgnoreCase("none") && !StringUtils.isEmpty(stripped)
				? NumberUtils.parseDouble(stripped)
				: PriceRule.SENTINEL_MIN).doubleValue();

		PriceValue result = new PriceValue(value);
		result.setDecimals(adjustment);
		return result;
	}
}
