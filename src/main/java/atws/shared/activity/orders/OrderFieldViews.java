/*
 * Binds the views of one order-entry field row and applies the field's state to them. The
 * constructor finds the edit, label, secondary, order-field-label and focus views from the
 * builder's ids, and an id of Integer.MAX_VALUE leaves that view null. Styling, padding and error
 * behaviour are read from the owning OrderFieldBase. currentDisplay is set only by initChild, and
 * refreshChild needs it set. FieldHostAdapter lets the child dialog controller anchor to the row's
 * secondary view.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import control.AllowedFeatures;
import res.ColorRes;
import res.DimenIds;
import res.StringIds;
import res.ViewIds;
import app.resources2.ResourceStrings;

import java.util.List;

public class OrderFieldViews {

    public final TextView textView;
    public final View rootView;
    public final View secondaryView;
    public final View editView;
    public final TextFieldView labelField;
    public final OrderFieldBase orderHost;
    public final Activity activity;
    public final View focusView;
    public OrderDialogController currentDisplay;

    public OrderFieldViews(OrderFieldBase host, FieldViewsBuilder builder) {
        orderHost = host;
        activity = builder.getActivity();
        rootView = builder.getView();

        // The edit view gets an accessibility description only when it is found.
        editView = builder.getPrimaryViewId() != Integer.MAX_VALUE ? builder.getView().findViewById(builder.getPrimaryViewId()) : null;
        if (editView != null) {
            BaseUIUtil.setContentDescriptionRes(editView, StringIds.CONTENT_DESC_EDIT, "EDIT");
        }
        textView = builder.getLabelViewId() != Integer.MAX_VALUE ? (TextView) builder.getView().findViewById(builder.getLabelViewId()) : null;

        secondaryView = builder.getSecondaryViewId() != Integer.MAX_VALUE ? builder.getView().findViewById(builder.getSecondaryViewId()) : null;
        TextView label = builder.getView().findViewById(ViewIds.ORDER_FIELD_LABEL);
        // The label comes from a fixed id rather than the builder. Clicking it shows the field's
        // error summary while the field is invalid.
        labelField = label != null ? createFieldView(label) : null;
        if (labelField != null) {
            labelField.setClickHandler(view -> onErrorClick(host, view));
        }

        // The focus view is searched upward from the root view, so it can sit outside this row.
        focusView = host.getFocusViewId() != Integer.MAX_VALUE
                ? BaseUIUtil.findViewUpwards(getRootView(), host.getFocusViewId())
                : null;
    }

    public void setCellVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(rootView, visible);
    }

    public void setSecondaryEnabled(boolean enabled) {
        if (secondaryView != null) {
            secondaryView.setEnabled(enabled);
        }
    }

    public void setLabelText(String value) {
        if (textView != null) {
            textView.setText(value);
        }
    }

    public boolean isEditingAllowed() {
        // Returns true exactly when the owning field reports a rule error.
        return orderHost.hasRuleError();
    }

    public int getPaddingStart() {
        // Returns the owner's highlight colour value. applyPadding uses it as the row's start
        // padding.
        return orderHost.getHighlightColor();
    }

    /**
     * A child controller whose selection and drop-down do nothing. It is hosted by
     * FieldHostAdapter, so clicks on it only trigger onRefresh.
     */
    public OrderDialogController createChildController() {
        return new OrderDialogController(new FieldHostAdapter(this)) {
            @Override
            public void onItemSelected(int index) {
            }

            @Override
            public void showDropDown(Activity act, View view) {
            }
        };
    }

    public TextFieldView createFieldView(TextView view) {
        return new TextFieldView(view);
    }

    public void onPrepare() {
    }

    public void refreshChild() {
        // Throws NullPointerException if initChild has not run yet.
        currentDisplay.dismiss();
    }

    public View getAuxView() {
        return secondaryView;
    }

    public View getEditView() {
        return editView;
    }

    public void onRefresh() {
    }

    public View getFocusView() {
        return focusView;
    }

    public void initChild() {
        currentDisplay = createChildController();
        applyPadding();
    }

    public void onItems(Activity context, List items) {
    }

    public OrderDialogController getChild() {
        return currentDisplay;
    }

    public TextView getTextView() {
        return textView;
    }

    public final void onErrorClick(OrderFieldBase host, View item) {
        // Nothing happens while the field is valid. Otherwise the summary goes to activity dialog
        // 124 under the key "ERROR_MESSAGE".
        if (!getHost().isValid()) {
            Bundle bundle = new Bundle();
            bundle.putString("ERROR_MESSAGE", host.getSummary());
            activity.showDialog(124, bundle);
        }
    }

    public OrderFieldBase getHost() {
        return orderHost;
    }

    public void updateFieldVisibility(boolean showText, boolean paddingSanity) {
        if (editView != null) {
            // The edit view is hidden only when text is shown and a text view exists, so the row
            // never loses both. With showText true and no text view, the edit view stays visible.
            BaseUIUtil.setVisibleOrGone(editView, !showText || textView == null);
        }

        if (textView != null) {
            BaseUIUtil.setVisibleOrGone(textView, showText);
        }

        if (labelField != null && paddingSanity) {
            labelField.applyVerticalPadding();
        }
    }

    public void requestFocusView() {
        if (focusView != null) {
            focusView.requestFocus();
        }
    }

    public void applyPadding() {
        // Only editable fields get the start padding. The end padding becomes 0, and the top and
        // bottom paddings are kept.
        if (orderHost.canEdit()) {
            rootView.setPaddingRelative(getPaddingStart(), rootView.getPaddingTop(), 0, rootView.getPaddingBottom());
        }
    }

    public TextFieldView getLabelField() {
        return labelField;
    }

    public void applyState(boolean changed) {
        if (rootView != null) {
            if (labelField != null) {
                // Needs both the root view and the label. The label style follows the rule check,
                // while the background follows the changed flag alone.
                boolean restriction = orderHost.checkRuleError(changed);
                labelField.applyStyle(restriction);
                applyBackground(changed, rootView);
            }
        }
    }

    public void applyBackground(boolean changed, View view) {
        // Changed fields get the highlight background, and all others get the normal field
        // background.
        int font = changed ? ColorRes.FIELD_HIGHLIGHT : ColorRes.FIELD_BACKGROUND;
        view.setBackgroundColor(ResourceStrings.getColor(font));
    }

    public View getRootView() {
        return rootView;
    }

    /** The row's view (its root). */
    public View getRowView() {
        return getRootView();
    }

    /**
     * Wraps the row's label TextView, which is styled by rule errors and used for error text and
     * click handling.
     */
    public class TextFieldView {
        public final TextView textView;

        public TextFieldView(TextView view) {
            textView = view;
        }

        public void applyStyle(boolean changed) {
            Typeface font = textView.getTypeface();
            int style = changed ? Typeface.BOLD_ITALIC : Typeface.NORMAL;
            // TextView.setTypeface with NORMAL does not undo a bold-italic typeface, so a plain
            // variant is created first when the style must go back to normal.
            if (font != null && font.getStyle() == Typeface.BOLD_ITALIC && style == Typeface.NORMAL) {
                font = Typeface.create(font, style);
            }
            textView.setTypeface(font, style);
            // The highlight text colour applies only to changed fields outside alternate style
            // mode.
            applyTextColor(textView, changed && !AllowedFeatures.isAlternateStyleMode());
        }

        public CharSequence getText() {
            return textView.getText();
        }

        /** The text the view shows while it holds none. */
        public void setHint(String hint) {
            textView.setHint(hint);
        }

        public void setClickHandler(View.OnClickListener handler) {
            textView.setOnClickListener(handler);
        }

        public void applyVerticalPadding() {
            // Top and bottom padding take the owner's getDefaultColor value for custom labels and
            // 0 otherwise. Left and right padding are kept.
            int padding = orderHost.getCustomLabel() ? orderHost.getDefaultColor() : 0;
            textView.setPadding(
                    textView.getPaddingLeft(), padding, textView.getPaddingRight(), padding);
        }

        public void setClickListenerIfEnabled(View.OnClickListener listener) {
            // Attaches only while hasRuleError() returns false. The view is clickable only if a
            // listener was given.
            if (!orderHost.hasRuleError()) {
                textView.setOnClickListener(listener);
                textView.setClickable(listener != null);
            }
        }

        /** Shows the error on the field's text; null clears it. */
        public void setError(CharSequence error) {
            textView.setError(error);
        }

        public void setSelectedState(boolean flag) {
            textView.setSelected(flag);
        }

        public void setTextRes(int stringId) {
            textView.setText(stringId);
        }

        public void setTextValue(CharSequence value) {
            textView.setText(value);
        }

        public void applyTextColor(TextView view, boolean changed) {
            // The colour attribute is resolved against the view's own context.
            int stateId = changed ? DimenIds.TEXT_HIGHLIGHT : DimenIds.TEXT_NORMAL;
            view.setTextColor(BaseUIUtil.resolveColor(view.getContext(), stateId));
        }
    }

    /**
     * A minimal dialog host over a field row. It anchors to the secondary view, has no expanded
     * touch area, reports itself as not visible, and uses the root view as the parent group.
     */
    public static class FieldHostAdapter implements OrderDialogController.DialogHost {

        public final OrderFieldViews fieldViews;

        public FieldHostAdapter(OrderFieldViews views) {
            this.fieldViews = views;
        }

        @Override
        public View getAnchorView() {
            return fieldViews.secondaryView;
        }

        @Override
        public Rect getExpandedArea() {
            return null;
        }

        @Override
        public Activity context() {
            return fieldViews.activity;
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public void onDialogDismissed() {
        }

        @Override
        public ViewGroup getParentGroup() {
            // Throws ClassCastException if the root view is not a ViewGroup.
            return (ViewGroup) fieldViews.getRootView();
        }

        @Override
        public void onDialogShown(Dialog dialog) {
        }

        @Override
        public void onHostClick() {
            // A click on the host only calls the row's onRefresh.
            fieldViews.onRefresh();
        }
    }
}
