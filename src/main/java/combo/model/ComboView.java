package combo.model;

import allocation.AllocationStateStore;

/** The view of the book trader table: builds its row models and runs work on its thread. */
public interface ComboView {

    ComboModel createComboModel(AllocationStateStore store);

    void postRunnable2(Runnable runnable);
}
