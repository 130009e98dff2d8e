package app.compliance;

import account.Account;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The allocation line of an order entry screen (AllocationPanel) that also watches the screen's
 * keyboard: when the soft keyboard opens or closes over the root view, onStateChanged() runs.
 */
public class OrderOpenHolder extends AllocationPanel {

    /** The keyboard counts as open when it hides more than this part of the root's height. */
    private static final float KEYBOARD_SHARE = 0.15f;

    private final View m_root;
    private boolean m_keyboardOpen;
    private final ViewTreeObserver.OnGlobalLayoutListener m_layoutListener = this::checkKeyboard;

    public OrderOpenHolder(View root, Account account) {
        super(root, account);
        m_root = root;
        if (root != null) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(m_layoutListener);
        }
    }

    /** The soft keyboard is open over the root view. */
    public boolean isKeyboardOpen() {
        return m_keyboardOpen;
    }

    /** The keyboard opened or closed. */
    public void onStateChanged() {
    }

    private void checkKeyboard() {
        Rect visible = new Rect();
        m_root.getWindowVisibleDisplayFrame(visible);
        int height = m_root.getRootView().getHeight();
        boolean open = height > 0 && height - visible.bottom > height * KEYBOARD_SHARE;
        if (open != m_keyboardOpen) {
            m_keyboardOpen = open;
            onStateChanged();
        }
    }

    @Override
    public void destroy() {
        if (m_root != null) {
            m_root.getViewTreeObserver().removeOnGlobalLayoutListener(m_layoutListener);
        }
        super.destroy();
    }
}
