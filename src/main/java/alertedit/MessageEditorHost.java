package alertedit;

import app.alerts2.ActivityHost;

/**
 * The activity that hosts the alert message editor (app.alerts2.AlertEditor).
 */
public interface MessageEditorHost extends ActivityHost {
}
