package navigation2;

import androidx.fragment.app.FragmentManager;

/**
 * A step that a screen runs from one of its views (e.g. the account info link): show() runs
 * execute() while the screen's fragment manager is alive, and does nothing once it is gone.
 */
public abstract class BaseDialog {

    protected final FragmentManager manager;

    protected BaseDialog(FragmentManager manager) {
        this.manager = manager;
    }

    public abstract void execute();

    public void show() {
        if (manager != null && !manager.isDestroyed()) {
            execute();
        }
    }
}
