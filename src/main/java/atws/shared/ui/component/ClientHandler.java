package atws.shared.ui.component;

import android.view.View;

/**
 * The value control of an editor dialog (a value wheel): the dialog reads its value, commits what the
 * user typed and finds the control's views.
 */
public interface ClientHandler {

    /**
     * @return the chosen value, a Double; null for none
     */
    Object getValue();

    /**
     * Takes over a value still being typed into the control.
     */
    void commit();

    void setEnabled(boolean enabled);

    View findView(int id);
}
