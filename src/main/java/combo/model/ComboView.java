package combo.model;

import allocation.AllocationStateStore;

/** The view of the book trader table: builds its row models and runs work on its thread. */
public interface ComboView {

    ComboModel createComboModel(AllocationStateStore store);

    void postRunnable2(Runnable runnable);

    /** The book could not be loaded or kept up, for the reason. */
    void showFailure(atws.shared.activity.alrafen.AlraFenLogic.FailReason reason);

    void clearSelection();

    /** Scrolls the table so that the row is in its middle. */
    void recenterTable(int row);

    /** The symbol can't be shown (the text tells why). */
    void removeSymbol(String symbol);

    void refresh();

    /** The orders of the row with the title changed. */
    void updateRow(String title, utils.StringList orders);
}
