/*
 * Shared controller for order-entry text fields: it hooks touch, accessibility and focus handling
 * onto the views an EditTextHost supplies and forwards edits back to that host. attachListeners
 * wires it all up. The primary and secondary views get RepeatTouchListeners and click actions that
 * call onPressChanged. The edit text gets select-all on focus, an enter-key action and the focus
 * listener. Gaining focus restores the host's text and selects it; losing focus hides the keyboard
 * unless that was skipped, then submits the text and ends the edit.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import atws.shared.ui.component.EnhancedEditText;
import atws.shared.util.BaseUIUtil;

/**
 * Describes common edit text behavior.
 */
public abstract class SelectAllEditTextController extends OrderDialogController implements RepeatTouchListener.PressCallback {
    private final EditTextFocusListener focusListener = new EditTextFocusListener();
    /**
     * The primary listener is built with false and the secondary with true, matching the values
     * their accessibility clicks pass to onPressChanged.
     */
    private final RepeatTouchListener primaryTouchListener = new RepeatTouchListener(false, this);
    private final RepeatTouchListener secondaryTouchListener = new RepeatTouchListener(true, this);
    private final EditTextHost host;
    /**
     * One-shot switch: skipKeyboardHide turns it off for the next blur only, after which
     * onFocusChange sets it back.
     */
    private boolean hideKeyboardOnBlur = true;

    public SelectAllEditTextController(EditTextHost host) {
        super(host);
        this.host = host;
    }


    private class EditTextFocusListener implements BaseUIUtil.OnEnterListener, View.OnFocusChangeListener {
        private final Handler mainHandler = new Handler();

        @Override
        public void onEnter(final EditText v) {
            host.onTextSubmitted(v.getText().toString());
        }

        private void notifyTextChanged(EditText editText) {
            host.onTextChanged(editText.getText().toString());
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final EditText editText = (EditText) v;
            if (!hasFocus) {
                if (hideKeyboardOnBlur) {
                    // The check is posted, so it runs after the focus change finishes; if focus
                    // then sits in an EnhancedEditText, the keyboard stays open.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = host.context();
                            if (null != activity && !(activity.getCurrentFocus() instanceof EnhancedEditText)) {
                                BaseUIUtil.hideSoftInputFromBinder(activity, editText.getWindowToken());
                            }
                        }
                    });
                }
                hideKeyboardOnBlur = true;

                // Losing focus counts as a submission: the text goes to onTextSubmitted before
                // onEditFinished.
                onEnter(editText);
                host.onEditFinished();
            } else {
                // On focus the host's current text is written back before select-all, so typing
                // replaces the whole value.
                host.restoreText(host.getCurrentText());
                editText.selectAll();
            }
        }
    }

    @Override
    public void onPressChanged(boolean isPrimaryView) {
        EditText editText = host.getEditText();
        // The host receives the field's current text before its editing mode changes.
        focusListener.notifyTextChanged(editText);
        host.setEditing(isPrimaryView);
    }

    @Override
    public void cancelTouches() {
        // Both repeat listeners are stopped, so no held press keeps firing after touches are
        // cancelled.
        super.cancelTouches();
        primaryTouchListener.stopRepeat();
        secondaryTouchListener.stopRepeat();
    }

    @Override
    public void onItemSelected(int index) {
    }

    @Override
    public void showDropDown(Activity activity, View root) {
        EditText editText = host.getEditText();

        if (null != editText) {
            focusListener.notifyTextChanged(editText);
        }

        // Attaches only when no dialog is open, so repeated calls do not stack dialogs.
        if (null == getDialog()) {
            attachToView(activity, root);
        }
    }

    public abstract void attachToView(Activity activity, View root);

    public void skipKeyboardHide() {
        hideKeyboardOnBlur = false;
    }

    public void attachListeners() {
        final View primaryView = host.getPrimaryView();
        if (primaryView != null) {
            primaryView.setOnTouchListener(primaryTouchListener);
            ViewCompat.replaceAccessibilityAction(primaryView, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, (v, arguments) -> {
                onPressChanged(false);
                return true;

            });
        }

        final View secondaryView = host.getSecondaryView();
        if (secondaryView != null) {
            secondaryView.setOnTouchListener(secondaryTouchListener);

            ViewCompat.replaceAccessibilityAction(secondaryView, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, (v, arguments) -> {
                onPressChanged(true);
                return true;

            });
        }

        EditText editText = host.getEditText();
        if (editText != null) {
            editText.setSelectAllOnFocus(true);
            // The enter key routes to focusListener.onEnter, and the host's popup anchor is passed
            // along with the view id.
            BaseUIUtil.setEnterKeyAction(editText, focusListener, editText.getId(), host.getPopupAnchor());
            editText.setOnFocusChangeListener(focusListener);
        }
    }

    public interface EditTextHost extends DialogHost {

        View getPrimaryView();

        View getSecondaryView();

        EditText getEditText();

        View getPopupAnchor();

        void setEditing(boolean value);

        void onEditFinished();

        String getCurrentText();

        void restoreText(String text);

        void onTextChanged(String text);

        void onTextSubmitted(String text);
    }
}
