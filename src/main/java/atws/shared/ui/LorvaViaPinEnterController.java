package atws.shared.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the PIN field of a screen (the first text field under the root view): the PIN goes to the
 * listeners when the user confirms it, and the typed PIN survives a re-creation of the screen.
 */
public class LorvaViaPinEnterController {

    static final String STATE_PIN = "lorvavia.pin.entered";

    /**
     * The characters a PIN may hold.
     */
    public enum PinType {
        NUMERIC, ALPHABETIC
    }

    /**
     * Hears the PIN the user confirmed.
     */
    public interface PinEnterListener {
        void onPinEntered(String pin);
    }

    private final List<PinEnterListener> m_listeners;
    private final EditText m_pinField;

    public LorvaViaPinEnterController(View rootView, List<PinEnterListener> listeners) {
        m_listeners = listeners != null ? new ArrayList<>(listeners) : new ArrayList<>();
        m_pinField = findPinField(rootView);
        if (m_pinField != null) {
            m_pinField.setOnEditorActionListener((v, actionId, event) -> {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || enter) {
                    confirm();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Gives the typed PIN to the listeners; an empty PIN is not given.
     */
    public void confirm() {
        String pin = m_pinField != null ? m_pinField.getText().toString() : "";
        if (!pin.isEmpty()) {
            for (PinEnterListener listener : m_listeners) {
                listener.onPinEntered(pin);
            }
        }
    }

    public void saveState(Bundle outState) {
        if (outState != null && m_pinField != null) {
            outState.putString(STATE_PIN, m_pinField.getText().toString());
        }
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null && m_pinField != null && savedState.containsKey(STATE_PIN)) {
            m_pinField.setText(savedState.getString(STATE_PIN));
        }
    }

    private static EditText findPinField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText field = findPinField(group.getChildAt(i));
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
