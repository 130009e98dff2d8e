package app.study;

/**
 * Formats a price kept as a ratio of two whole numbers (value = lhs / rhs, e.g. 12345 / 100),
 * in the form of a price rule (control.PriceRule: its decimals or fractions).
 */
public interface RatioFormatter {
    String formatRatio(long ratioLhs, long ratioRhs);
}
