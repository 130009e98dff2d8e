/*
 * Runs an order-entry form with a simple/complex tab pair, a quantity editor, target, stop and
 * stop-limit offset editors, and a stop-type spinner. bindSubscription finds the tab layout, adds
 * the tabs and initialises views. refreshPriceViews fills every editor from the subscription's
 * chooser model and order rules. prepareTransmit copies the selections back into that model and
 * transmits. The editor and row fields stay null until refreshPriceViews assigns them, so
 * refreshOrderView, updateStopLimitRow, getOrderTypeItem and prepareTransmit depend on it having
 * run. A tab change flips the complex flag and shows or hides the complex rows.
 */
package app.fenvenia;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.alrafen.OrderEntryActivityHost;
import app.alrafen.OrderEntryManager;
import app.alrafen.OrderTypeItem;

import atws.app.R;
import atws.shared.ui.editor.PriceAdapter;
import atws.shared.ui.editor.QuantityAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

import com.google.android.material.tabs.TabLayout;

import control.PriceRule;
import control.PriceValue;

/**
 * The fields below are public and are replaced each time refreshPriceViews runs.
 */
public class AlraFenFragment extends AlraFenOrderEntryPresenter {

    public TwsSpinnerEditor targetOffsetEditor;
    public TabLayout tabLayout;
    public View targetOffsetRow;
    public TwsSpinnerEditor stopOffsetEditor;
    public View stopOffsetRow;
    public TwsSpinnerEditor stopLimitOffsetEditor;
    public View stopLimitOffsetRow;
    public Spinner stopTypeSpinner;
    public View stopTypeRow;
    public TwsSpinnerEditor quantityEditor;

    public AlraFenFragment(OrderEntryActivityHost activityHostRef, Intent initIntent) {
        super(activityHostRef, initIntent);
    }

    @Override
    public void bindSubscription(AlraFenOrderEntrySubscription subscription) {
        super.bindSubscription(subscription);
        // The tab layout is looked up on the activity host, not inside this form, so it must exist
        // in the host's layout before setupTabs runs.
        tabLayout = (TabLayout) activityHost.findViewById(R.id.tabs);
        setupTabs();
        initViews();
    }

    @Override
    public int getDropDownLayout() {
        return R.layout.support_simple_spinner_dropdown_item;
    }

    @Override
    public void prepareTransmit() {
        OrderEntryManager model = subscription.getChooserModel();

        // The quantity selection is unboxed as an Integer. Offsets are read as Double, and the
        // stop type is sent as the id of the spinner's selected order type.
        model.setQuantity(((Integer) quantityEditor.getSelection()).intValue());

        model.setTargetOffset((Double) targetOffsetEditor.getSelection());
        model.setStopOffset((Double) stopOffsetEditor.getSelection());
        model.setStopType(getOrderTypeItem().getOrderType().getId());
        model.setStopLimitOffset((Double) stopLimitOffsetEditor.getSelection());
        // The complex flag and order-limit choice are written last so the model holds the whole
        // form before transmit is called.
        model.setComplex(isComplexOrder);
        model.setUseOrderLimit(isUseOrderLimit());

        // The callback comes from transmitHelper, which handles the result of sending the order.
        subscription.transmit(transmitHelper.createCallback());
    }

    @Override
    public void refreshOrderView() {
        // Example: in simple mode, all four rows are GONE. In complex mode, the target, stop and
        // stop-type rows are VISIBLE, and the stop-limit row is VISIBLE only when a stop-limit
        // type is selected.
        int visibility = isComplexOrder ? View.VISIBLE : View.GONE;
        targetOffsetRow.setVisibility(visibility);
        stopOffsetRow.setVisibility(visibility);
        stopTypeRow.setVisibility(visibility);
        stopLimitOffsetRow.setVisibility(isStopLimitSelected() ? visibility
                : View.GONE);
    }

    @Override
    public void refreshPriceViews() {
        // editor listener.
        TwsSpinnerEditor.OnItemSelectedListener onEditListener = new TwsSpinnerEditor.OnItemSelectedListener() {
            public void onItemSelected(TwsSpinnerEditor editor, int priceValue) {
                // Any editor pick marks the form as changed by the user. The picked value itself
                // is only read later, by prepareTransmit.
                activityHost.changedByUser(true);
            }
        };

        // quantity
        Integer sizeIncrement = subscription.getRulesResponse().getSizeIncrement();
        // Quantity steps follow the rules response's size increment, so the rules must be loaded
        // before this runs.
        QuantityAdapter adapter = new QuantityAdapter(activityHost.getActivity(), true, sizeIncrement );
        quantityEditor = (TwsSpinnerEditor) findViewById(R.id.quantityEditor);
        quantityEditor.setAdapter(adapter);
        // The selection is set from the model's quantity written as a decimal string, so a
        // quantity of 100 is set as "100.0".
        quantityEditor.setSelection(Double.toString(subscription.getChooserModel()
                .getQuantity()));
        quantityEditor.setOnItemSelectedListener(onEditListener);

        // target offset
        PriceRule priceRule = getPriceRule();
        // All three offset editors share one price rule, so they step and format the same way.
        targetOffsetEditor = createOffsetEditor(R.id.targetOffsetEditor, priceRule,
                subscription.getChooserModel().getTargetOffset());
        targetOffsetEditor.setOnItemSelectedListener(onEditListener);
        targetOffsetRow = findViewById(R.id.alrafen_target_offset_row);

        // stop offset
        stopOffsetEditor = createOffsetEditor(R.id.stopOffsetEditor, priceRule,
                subscription.getChooserModel().getStopOffset());
        stopOffsetEditor.setOnItemSelectedListener(onEditListener);
        stopOffsetRow = findViewById(R.id.alrafen_stop_off_row_RENAME);

        // stop limit offset
        stopLimitOffsetEditor = createOffsetEditor(R.id.stopLimitOffsetEditor,
                priceRule, subscription.getChooserModel().getStopLimitOffset());
        stopLimitOffsetEditor.setOnItemSelectedListener(onEditListener);
        stopLimitOffsetRow = findViewById(R.id.alrafen_stop_limit_offset_row);

        // stop type
        stopTypeSpinner = (Spinner) findViewById(R.id.stopTypeSpinner);
        // The spinner is filled before its listener is attached. The listener keeps the stop-limit
        // row in step with the chosen type and marks the form as changed.
        setupOrderTypeSpinner(stopTypeSpinner);
        stopTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onStopTypeChange(AlraFenFragment.this);
                activityHost.changedByUser(true);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // This runs once here so the stop-limit row matches the initial stop type, before any user
        // selection.
        updateStopLimitRow();
        stopTypeRow = findViewById(R.id.alrafen_stop_type_row);
    }

    public static void onStopTypeChange(AlraFenFragment fragment) {
        fragment.updateStopLimitRow();
    }

    public final TwsSpinnerEditor createOffsetEditor(int editId, PriceRule rule, double offset) {
        // The rules response turns the offset into a display string, which is parsed back with the
        // price rule. The adapter centres its price list on that value.
        PriceValue displayedValue = rule.parseAny(subscription.getRulesResponse().getDisplayValueFor(offset));
        PriceAdapter adapter = new PriceAdapter(activityHost
                .getActivity(), rule, displayedValue.getValue());
        TwsSpinnerEditor editor = (TwsSpinnerEditor) findViewById(editId);
        editor.setAdapter(adapter);
        // The selection is the rule's own price text for the offset, so it matches an entry the
        // adapter built from the same rule.
        editor.setSelection(rule.toPriceValue(offset).toString());
        return editor;
    }

    public final void setupTabs() {
        // The second argument selects the tab that matches the current mode: SIMPLE when the order
        // is not complex, COMPLEX when it is.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.SIMPLE), !isComplexOrder);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.COMPLEX), isComplexOrder);
        // The listener is attached only after both tabs exist, so the initial selection does not
        // flip the mode. Reselecting the current tab also does nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabChange(AlraFenFragment.this);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    public static void onTabChange(AlraFenFragment fragment) {
        fragment.toggleMode();
    }

    public final void toggleMode() {
        // The flag is flipped rather than read from the tab. With exactly two tabs, selecting the
        // other tab always means switching mode.
        isComplexOrder = !isComplexOrder;
        refreshOrderView();
        updateButtonVisibility();
        activityHost.changedByUser(true);
    }

    public final void updateStopLimitRow() {
        // The row is shown only when both conditions hold. For example, complex mode with a plain
        // stop type hides it.
        int stopLimitVisibility = (isComplexOrder && isStopLimitSelected()) ? View.VISIBLE : View.GONE;
        stopLimitOffsetRow.setVisibility(stopLimitVisibility);
    }

    @Override
    public OrderTypeItem getOrderTypeItem() {
        // The cast expects the spinner's adapter to hold OrderTypeItem entries.
        return (OrderTypeItem) stopTypeSpinner.getSelectedItem();
    }
}
