package app.combo.ui;

/**
 * What a synchronised layout hands its events to; the layout keeps it so that the source can be
 * found again from the view.
 */
public interface SyncSource {
}
