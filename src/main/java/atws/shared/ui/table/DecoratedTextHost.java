package atws.shared.ui.table;

/**
 * A cell text view that draws decorations around its text: a background behind the text only, and
 * small "pips" digits.
 */
public interface DecoratedTextHost extends TextBackgroundDrawable.TextBackgroundSource, PipListener {
}
