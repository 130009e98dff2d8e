/*
 * Quantity row that copies its display text into an optional tertiary TextView, which may use the
 * privacy display mode. Selecting or opening the dropdown commits this editor's type to the
 * quantity model at once, and releasing Enter in the focus view submits the model. The tertiary
 * view and the root click listener switch with the field's visibility.
 */
package activity.orders.editor;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import atws.shared.activity.orders.OrderDialogController;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import text.StringUtils;

/**
 * Rows whose display text supports the privacy display mode.
 */
public class PrivacyEditor extends ImpactQuantityRow {
    /**
     * Null when the builder gives no tertiary view id.
     */
    public final TextView displayView;

    public PrivacyEditor(Oe2EditorType type, OrderEditorBase model, FieldViewsBuilder builder) {
        super(type, model, builder);
        displayView = !StringUtils.isNullOrEmpty(builder.getTertiaryViewId()) ?
                (TextView) getRootView().findViewById(builder.getTertiaryViewId()) :
                null;

        // Privacy mode is set up only when the builder's flag is set and the view is a
        // PrivacyModeTextView.
        if (builder.isEnabledFlag() && displayView instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView) displayView).initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
        }
    }

    @Override
    public void setDisplayText(String dispText) {
        super.setDisplayText(dispText);
        if (displayView != null) {
            displayView.setText(dispText);
        }
    }

    /**
     * submits when the enter key is released
     */
    private boolean onEnterPressed(View v, int keyCode, KeyEvent event) {
        // Only the release of Enter submits and consumes the event; other keys pass on.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            getQuantityModel().submit();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public OrderDialogController createChildController() {
        OrderFieldViews.FieldHostAdapter hostAdapter = new OrderFieldViews.FieldHostAdapter(this);
        // Both picking an item and showing the dropdown commit immediately, so no dialog result is
        // awaited.
        return new OrderDialogController(hostAdapter) {
            @Override
            public void onItemSelected(int selectedIx) {
                notifyCommit(PrivacyEditor.this);
            }

            @Override
            public void showDropDown(Activity activity, View dialogView) {
                notifyCommit(PrivacyEditor.this);
            }
        };
    }

    public static void notifyCommit(PrivacyEditor editor) {
        editor.commitValue();
    }

    public final void commitValue() {
        // The commit is keyed by this row's editor type.
        getQuantityModel().commit(getEditorType());
    }

    @Override
    public void initChild() {
        super.initChild();
        getChild().setClickListener(getRootView());
        View inputView = getFocusView();
        if (inputView != null) {
            // Without a focus view, Enter is not handled.
            inputView.setOnKeyListener((v, keyCode, event) -> onEnterPressed(v, keyCode, event));
        }
    }

    @Override
    public void updateFieldVisibility(boolean visible, boolean auth) {
        super.updateFieldVisibility(visible, auth);
        if (displayView != null) {
            // The display text is visible exactly when the field is hidden.
            BaseUIUtil.setVisibleOrGone(displayView, !visible);
        }
        // When the field is visible, clicks on the root are detached; when it is hidden, they are
        // handed to the child again.
        if (visible) {
            getChild().detachClickListener(getRootView());
        } else {
            getChild().setClickListener(getRootView());
        }
    }
}
