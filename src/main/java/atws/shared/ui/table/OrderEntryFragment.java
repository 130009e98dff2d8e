package atws.shared.ui.table;

import contract.Tick;

/**
 * Holds the listener through which order entry hands price decorations to a cell text view.
 */
public abstract class OrderEntryFragment {

    /**
     * Takes the decorations of a price: a frozen (diamond) marker and the tick direction.
     */
    public interface TextDecorationListener {
        void frozenDecoration(boolean frozenDecoration);

        void tick(Tick tick);
    }
}
