package ui.dialog;

/**
 * A dialog that may be skipped: when its condition is already satisfied (e.g. the user chose "don't
 * show again"), its action runs instead of the dialog showing.
 */
public interface DialogCondition {

    boolean isSatisfied();

    Runnable getAction();
}
