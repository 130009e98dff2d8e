/*
 * Drives an order quantity row that can switch between plain quantity and cash quantity, plus a
 * tappable position label. bind stores the listener and either wires the Quantity/cash toggle
 * buttons or shows static text instead. updateState flips the button selection, or rewrites that
 * text and re-posts the label. setQuantity keeps the quantity and cash flag and passes them,
 * through the inline editor, to PositionLabel, which applies them later on its Handler. Tapping
 * the label parses its text and reports the absolute number through onQuantityChanged.
 */
package atws.shared.ui.component;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.activity.orders.OrderPriceUtil;
import atws.shared.util.BaseUIUtil;

import h5.StringIds;
import h5.ViewIds;

import text.StringUtils;

import utils.Logger2;
import utils.StringFormat;

import app.resources2.ResourceStrings;

import app.navigation.LoginIntentsHolder;

/**
 * Quantity row modification considering Cash Quantity option.
 * (A variation of BaseRowHolder allowing implicit changing of the quantity value and quantity change when Cash
 * quantity option is toggled)
 */
public class CashQuantityView extends BaseRowHolder {

    public final View cashRow;
    public CashQuantityListener listener;
    public String quantity;
    public boolean selected;
    public String label;
    public InlineEditor editor;
    /**
     * Set by updateState only when cash is chosen and no toggle exists; the position label then
     * stays hidden.
     */
    public boolean suppressed = false;
    public final View buttonRow;
    public final TextView valueText;
    public TextView leftButton;
    public TextView rightButton;
    public PositionLabel position;
    public final View labelRow;

    public CashQuantityView(ViewGroup root) {
        super(root);
        cashRow = root.findViewById(ViewIds.position_row);
        // Starts hidden; the update runnable shows it only once a non-empty, unsuppressed value
        // arrives.
        cashRow.setVisibility(View.GONE);
        position = new PositionLabel(cashRow);
        valueText = (TextView) root.findViewById(ViewIds.cash_quantity_text);
        // This view, the buttons and the hint all start hidden until bind decides which ones to
        // show.
        valueText.setVisibility(View.GONE);
        buttonRow = root.findViewById(ViewIds.cash_quantity_switch);
        buttonRow.setVisibility(View.GONE);
        labelRow = root.findViewById(ViewIds.cash_quantity_hint);
        labelRow.setVisibility(View.GONE);
        leftButton = (TextView) root.findViewById(ViewIds.quantity_button);
        rightButton  = (TextView) root.findViewById(ViewIds.cash_button);
    }

    /**
     * Interface for receiving cash quantity events.
     */
    public interface CashQuantityListener {
        /**
         * Cash quantity is turned off.
         */
        void onDeselect();

        /**
         * Position quantity was picked.
         */
        void onQuantityChanged(double quantity);

        /**
         * Cash quantity is selected.
         */
        void onSelect();
    }

    /**
     * A text field for showing the position quantity.
     */
    public class PositionLabel extends Handler {

        /**
         * Shows or hides the position text.
         */
        public final Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Reads value, highlighted and suppressed when it runs, not when posted, so
                // several quick storeValue calls end with the latest state. The row shows only
                // when not suppressed and the value is not empty.
                if ( !suppressed && StringUtils.isNotEmpty( value ) ) {
                    // When highlighted, the value is wrapped in a formatted resource string;
                    // otherwise it is shown as is.
                    textView.setText( highlighted ? ResourceStrings.formatString(StringIds.position_highlighted,value) : value );
                    // Visibility is changed only when it differs, so repeated posts with the same
                    // state cause no extra view changes.
                    if ( view.getVisibility() != View.VISIBLE ) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( view.getVisibility() != View.GONE ) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        };
        public final TextView textView;
        public String value;
        public boolean highlighted;
        public CashQuantityListener listener;
        public final View view;

        public PositionLabel(View root) {
            // The no-argument Handler binds to the looper of the creating thread, so posted
            // updates run on that thread.
            super();
            textView = (TextView) root.findViewById(ViewIds.position_text);
            view = root;
            textView.setText("");
            root.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copied to a local because storeValue can replace the field between the check
                    // and the parse.
                    String value1 = value;
                    if ( StringUtils.isNotEmpty(value1) ) {
                        try {
                            // The absolute value is reported, so a value parsing to -150 becomes a
                            // quantity of 150.
                            double position = Math.abs( Double.valueOf( StringFormat.removeFormatting(value1) ) );
                            listener.onQuantityChanged(position);
                        } catch (Exception e) {
                            // A value that fails to parse is only logged; the listener is not
                            // called.
                            Logger2.exception(String.format("Unexpected position=%s format", value1), e);
                        }
                    }
                }
            });
        }

        public final void storeValue(String s, boolean h) {
            value = s;
            highlighted = h;
            // The view change is deferred to the handler; only the values current when the
            // runnable runs are shown.
            post(updateRunnable);
        }

        public final void storeListener(CashQuantityListener l) {
            listener = l;
        }
    }

    public final class InlineEditor extends BaseEditor {
        public InlineEditor(ViewGroup editorPanel, View.OnClickListener listener, String error) {
            super(editorPanel, listener, error);
        }

        /**
         * Pass the quantity to the position label.
         */
        public void refresh(String quantity, boolean cash) {
            if ( position != null ) {
                position.storeValue(quantity, cash);
            }
        }
    }

    @Override
    public QuantityEditor createEditor(View.OnClickListener okListener, String error) {
        // Kept in a field so later setQuantity calls reach it; refreshed at once with values
        // stored before it existed.
        editor = new InlineEditor(getContainer(), okListener, error);
        editor.refresh(quantity, selected);
        return editor;
    }

    /**
     * Switch between cash and quantity mode.
     *
     * @param isCash - true to enable cash text, false otherwise.
     */
    public void updateState(boolean isCash, boolean haveCash) {
        // For example, isCash=true with haveCash=false gives true; any call with haveCash=true
        // gives false. The label sees the new flag on its next post.
        suppressed = !haveCash && isCash;
        if ( haveCash ) {
            // The two buttons always carry opposite selected states.
            leftButton.setSelected( !isCash );
            rightButton.setSelected(isCash);
        } else {
            valueText.setText(isCash ? ResourceStrings.formatString(StringIds.cash_quantity_selected,label) : ResourceStrings.getString(StringIds.cash_quantity_not_selected));
            // Re-posting applies the new suppressed flag, hiding or showing the label.
            position.storeValue(quantity, selected);
        }
    }

    /**
     *
     * @param label cash option display label
     * @param haveCash true if Cash Quantity option should be visible, false otherwise
     * @param visible true if row is visible, false otherwise.
     */
    public void bind(final CashQuantityListener loader, String label, final boolean haveCash, final boolean visible) {
        this.label = label;
        listener = loader;
        // The label gets the same listener, so its taps report through it.
        position.storeListener(loader);
        if ( visible ) {
            if ( haveCash ) {
                buttonRow.setVisibility(View.VISIBLE);
                leftButton.setText( ResourceStrings.getString(StringIds.quantity) );
                rightButton.setText( label );
                leftButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // haveCash is captured from bind and is true in this branch.
                        updateState(false,haveCash);
                        // Goes through the field, so a later bind redirects these clicks to the
                        // new listener.
                        CashQuantityView.this.listener.onDeselect();
                    }
                });
                rightButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateState(true,haveCash);
                        // Marking the hint as shown and hiding its row keeps it from appearing on
                        // the next bind.
                        LoginIntentsHolder.getLoginIntents().getBottomSheetProvider().markShown("CASH_QTY");
                        labelRow.setVisibility(View.GONE);
                        CashQuantityView.this.listener.onSelect();
                    }
                });
                valueText.setVisibility(View.GONE);
                // The hint row appears only while the provider still says it should be shown.
                BaseUIUtil.setVisibleOrGone( labelRow, LoginIntentsHolder.getLoginIntents().getBottomSheetProvider().shouldShow("CASH_QTY") );
            } else {
                // Without the toggle, the static text replaces the buttons.
                valueText.setVisibility(View.VISIBLE);
                buttonRow.setVisibility(View.GONE);
            }
        } else {
            // Only the buttons are hidden; the value text and hint keep their earlier visibility.
            buttonRow.setVisibility(View.GONE);
        }
    }

    /**
     * Set quantity value.
     */
    public void setQuantity(String quantity, boolean cash) {
        // Stored so createEditor can refresh a newly created editor with these values.
        this.quantity = quantity;
        this.selected = cash;
        if ( editor != null ) {
            editor.refresh(quantity, cash);
        }
    }
}
