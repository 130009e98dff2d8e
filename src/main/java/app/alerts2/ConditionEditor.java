/*
 * Drives a screen that edits one alert condition of a chosen type and hands the result back to its
 * caller. initialize reads the condition, index, type and logic bind from the launching intent,
 * then fills the spinners, symbol fields and date picker from any existing condition. showFields
 * reveals the rows that type uses, opening contract selection first when an ACCOUNT condition has
 * no symbol yet, and handleResult feeds the chosen contract into the PriceRuleSubscription.
 * buildResultIntent validates the condition and packs it, its bind and its index under the keys
 * AlertActivityBase.onActivityResult reads. hasChanges compares the screen with the condition it
 * started from.
 */
package app.alerts2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.alerts.Alert;
import alerts.Exchange;
import app.alerts.PnlType;
import app.alerts.SecType;

import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import app.contract.select.ContractSelectedParcelable;

import control.PriceValue;

import app.resources2.ResourceStrings;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import sectypes.SecurityType;

import strings.AppStrings;

import text.StringUtils;

import utils.DateUtils2;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Used to create/edit a condition for an alert.
 */
public class ConditionEditor {
    public EditText symbolField;
    public EditText exchangeField;
    /**
     * Row view ids that showFields makes visible for each condition type: this set for ACCOUNT,
     * symbolFieldIds for DAY, percentFieldIds for REALIZED and dateFieldIds for UNREALIZED.
     */
    public static final int[] priceFieldIds = new int[]{
            ViewIds.contract_row,
            ViewIds.price_row,
            ViewIds.operator_row, ViewIds.exchange_row};
    public static final int[] symbolFieldIds = new int[]{ViewIds.trade_symbol_row, ViewIds.trade_exchange_row, ViewIds.trade_type_row};
    public static final int[] percentFieldIds = new int[]{ViewIds.operator_row, ViewIds.percent_row};
    public static final int[] dateFieldIds = new int[]{ViewIds.date_row};
    /**
     * Backs the operator spinner; position 1, "<=", is the default that initialize picks for a new
     * REALIZED condition.
     */
    public static final String[] operatorLabels = new String[]{">=", "<="};

    public PriceRuleSubscription subscription;
    public OrderDateTimeEditor dateTimePicker;
    public PnlType conditionType;
    public String logicBind;
    public ParcelableEntry condition;
    public boolean editMode;

    public final PriceRulesView host;
    public int conditionIndex;

    public ConditionEditor(PriceRulesView host) {
        this.host = host;
    }

    /**
     * Trims the value and turns a blank one into "*", e.g. "  " gives "*" and " ABC " gives "ABC";
     * field must not be null since trim is called on it.
     */
    public static String emptyToWildcard(String field) {
        String value = field.trim();
        return (value.equals("")) ? "*" : value;
    }

    /**
     * Reverse of emptyToWildcard, used when loading a stored DAY symbol: "*" becomes "" so the
     * field is left empty and shows its hint, and other text is trimmed.
     */
    public static String wildcardToEmpty(String field) {
        String value = field.trim();
        return (value.equals("*")) ? "" : value;
    }

    public Intent createSelectIntent() {
        return SelectContractIntents.createIntent(getHostActivity());
    }

    /**
     * Returns null when validateCondition fails, after it has set the error caption; the extras
     * use the keys AlertActivityBase.onActivityResult reads for both add and edit results.
     */
    public Intent buildResultIntent() {
        Intent intent = null;
        if (validateCondition()) {
            intent = new Intent();
            intent.putExtra("atws.activity.alerts.Condition", buildCondition());
            intent.putExtra("atws.activity.alerts.ConditionBind", logicBind);
            intent.putExtra("atws.activity.alerts.ConditionIndex", conditionIndex);
        }
        return intent;
    }

    public View findView(int id) {
        return host.findViewById(id);
    }

    public void finishHost() {
        getHostActivity().finish();
    }

    /**
     * Leaves the screen when no contract has been chosen yet, since an ACCOUNT condition takes its
     * symbol and currency from that contract.
     */
    public void finishIfNoContract() {
        if (subscription.getSymbol() == null) {
            finishHost();
        }
    }

    public Activity getHostActivity() {
        return host.getActivity();
    }

    /**
     * Every condition starts with exchange ANY and bind "n", and only ACCOUNT overrides the
     * exchange. The real bind travels separately in the result intent, and the edit path in
     * AlertActivityBase puts it onto the entry. DAY stores "symbol@exchange" as the symbol and the
     * security type code as the value; UNREALIZED stores the picker's date text with a fixed ">="
     * operator.
     */
    public final ParcelableEntry buildCondition() {//  create and return condition description
        Alert.AlertCondition condition = new Alert.AlertCondition();
        condition.setType(conditionType.getId());
        condition.setExchange(Exchange.ANY.getCode());
        condition.setLogicBind("n");
        if (conditionType == PnlType.REALIZED) {
            condition.setOperator(getSelectedOperator());
            condition.setValue(String.valueOf(host.getSelectedPercent()));
        } else if (conditionType == PnlType.ACCOUNT) {
            condition.setSymbol(subscription.getSymbol());
            condition.setCurrency(subscription.getCurrency());
            condition.setOperator(getSelectedOperator());
            condition.setExchange(getSelectedExchange().getCode());
            condition.setValue(host.getSelectedPrice().toString());
        } else if (conditionType == PnlType.DAY) {
            condition.setSymbol(getSymbolText());
            condition.setValue(getSelectedPriceType().getSecCode());
        } else if (conditionType == PnlType.UNREALIZED) {
            condition.setOperator(">=");
            condition.setValue(getSelectedDateText());
        }
        return new ParcelableEntry(condition);
    }

    public final Intent getHostIntent() {
        return host.getIntent();
    }

    /**
     * Builds the "symbol@exchange" text stored for DAY conditions, with blanks written as "*":
     * symbol "ABC" and an empty exchange give "ABC@*".
     */
    public String getSymbolText() {
        return emptyToWildcard(symbolField.getText().toString()) + '@' + emptyToWildcard(exchangeField.getText().toString());
    }

    public Exchange getSelectedExchange() {
        return (Exchange) ((Spinner) findView(ViewIds.exchange_spinner)).getSelectedItem();
    }

    public String getSelectedOperator() {
        return (String) ((Spinner) findView(ViewIds.operator_spinner)).getSelectedItem();
    }

    public String getSelectedDateText() {
        return dateTimePicker.getValueText();
    }

    public SecType getSelectedPriceType() {
        return (SecType) ((Spinner) findView(ViewIds.sec_type_spinner)).getSelectedItem();
    }

    /**
     * The subscription must be fetched first, since the ACCOUNT and REALIZED branches below load
     * the existing rule into it.
     */
    public void initialize(Bundle savedState) {
        subscription = host.getTheSubscription();
        Intent i = getHostIntent();
        condition = i.getParcelableExtra("CONDITION_PARCELABLE");
        int indexSerialForBind = i.getIntExtra("CONDITION_INDEX", -1);
        conditionIndex = indexSerialForBind;
        // An existing condition's own type wins over the CONDITION_TYPE extra, which defaults to
        // ACCOUNT; the logic bind is chosen the same way.
        int typeId = (condition != null) ? condition.getEntry().getType().intValue() : i.getIntExtra("CONDITION_TYPE", PnlType.ACCOUNT.getId());
        conditionType = PnlType.fromId(typeId);
        logicBind = (condition != null) ? condition.getEntry().getLogicBind() : i.getStringExtra("LOGIC_BIND");
        editMode = i.getBooleanExtra("EDIT_MODE", false);
        host.setCaption(conditionType.getDescription());
        if (conditionType == PnlType.ACCOUNT) {
            if (condition != null) {
                Alert.AlertCondition entry = condition.getEntry();
                subscription.setRule(entry.getSymbol(), entry.getCurrency(), entry.getValue());
            }
        }

        if (conditionType == PnlType.REALIZED) {
            if (condition != null) {
                // The stored value is parsed back as an int, so text that is not an integer throws
                // NumberFormatException here.
                subscription.setPercent(Integer.parseInt(condition.getEntry().getValue()));
            }
        }
        ArrayAdapter<Exchange> exchangeAdapter = new ArrayAdapter<Exchange>(getHostActivity(), android.R.layout.simple_spinner_item, Exchange.getAll());
        exchangeAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
        Spinner spinner_0 = (Spinner) findView(ViewIds.exchange_spinner);// exchange combo
        spinner_0.setAdapter(exchangeAdapter);
        if (conditionType == PnlType.ACCOUNT) {
            if (condition != null) {
                spinner_0.setSelection(exchangeAdapter.getPosition(Exchange.fromCode(condition.getEntry().getExchange())));
            }
        }
        // In edit mode the exchange and operator spinners are locked, and showFields also disables
        // the contract label.
        spinner_0.setEnabled(!editMode);
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(getHostActivity(), LayoutIds.operator_spinner_item, operatorLabels);
        operatorAdapter.setDropDownViewResource(LayoutIds.operator_dropdown_item);
        Spinner spinner_1 = (Spinner) findView(ViewIds.operator_spinner);// operator combo ">=~<="
        spinner_1.setAdapter(operatorAdapter);
        if (((conditionType == PnlType.ACCOUNT) || (conditionType == PnlType.REALIZED)) && (condition != null)) {
            spinner_1.setSelection(operatorAdapter.getPosition(condition.getEntry().getOperator()));
        } else {
            if (conditionType == PnlType.REALIZED) {
                // A new REALIZED condition defaults to "<="; a new ACCOUNT condition keeps the
                // first entry, ">=".
                spinner_1.setSelection(1);
            }
        }
        spinner_1.setEnabled(!editMode);
        ArrayAdapter<SecType> secTypeAdapter = new ArrayAdapter<SecType>(getHostActivity(), android.R.layout.simple_spinner_item, SecType.getAll());
        secTypeAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
        Spinner secTypeSpinner = (Spinner) findView(ViewIds.sec_type_spinner);// sectype combo
        secTypeSpinner.setAdapter(secTypeAdapter);
        symbolField = (EditText) findView(ViewIds.symbol_edit);
        symbolField.setHint(AppStrings.get(AppStrings.STR_Custom));
        exchangeField = (EditText) findView(ViewIds.exchange_edit);
        exchangeField.setHint(AppStrings.get(AppStrings.STR_Custom));
        if (conditionType == PnlType.DAY) {
            if (condition != null) {
                Alert.AlertCondition entry = condition.getEntry();
                secTypeSpinner.setSelection(secTypeAdapter.getPosition(SecType.fromString(entry.getValue())));
                String symbolAndExchange = entry.getSymbol();
                // Splits at the first '@', as written by getSymbolText: "ABC@*" loads symbol "ABC"
                // and an empty exchange field.
                int size = symbolAndExchange.indexOf('@');
                symbolField.setText(wildcardToEmpty(symbolAndExchange.substring(0, size)));
                exchangeField.setText(wildcardToEmpty(symbolAndExchange.substring(size + 1)));
            }
        }
        dateTimePicker = new OrderDateTimeEditor(getHostActivity(), findView(ViewIds.date_row), ViewIds.date_field, ViewIds.time_field, Integer.MAX_VALUE, OrderFieldBase.ValueListener.NO_OP) {
        };
        if (conditionType == PnlType.UNREALIZED) {
            // After a recreation the saved picker text wins over the stored condition; text that
            // fails to parse is ignored and the picker keeps its initial value.
            if (savedState != null) {
                String savedDate = savedState.getString("conditionDateTime");
                if (savedDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    try {
                        calendar.setTime(DateUtils2.parseTimestamp(savedDate));
                        dateTimePicker.applyCalendar(calendar);
                    } catch (ParseException expected) {
                    }
                }
            } else {
                if (condition != null) {
                    Calendar theDate = OrderDateTimeEditor.parseCalendar(condition.getEntry().getValue());
                    dateTimePicker.applyCalendar(theDate);
                } else {
                    Calendar c = Calendar.getInstance();
                    // A new UNREALIZED condition defaults to the current time one day ahead.
                    c.add(Calendar.DATE, 1);//  default to one day ahead
                    dateTimePicker.applyCalendar(c);
                }
            }
        }
    }

    /**
     * Starts from true, so a new condition with no original, or an unrecognised type, always
     * counts as changed. Each known type compares the fields buildCondition writes for it, e.g. a
     * DAY entry "ABC@*" with the same security type and fields "ABC" and "" reports false.
     */
    public boolean hasChanges() {
        boolean changed = true;
        if (condition != null) {
            Alert.AlertCondition entry = condition.getEntry();
            int typeId = entry.getType();
            if (typeId == PnlType.ACCOUNT.getId()) {
                PriceValue trigger = host.getSelectedPrice();
                if ((StringUtils.areEqual(entry.getSymbol(), subscription.getSymbol())) && (StringUtils.sameValue(entry.getExchange(), getSelectedExchange().getCode()))) {
                    if ((StringUtils.areEqual(entry.getOperator(), getSelectedOperator())) && (StringUtils.areEqual(entry.getValue(), trigger == null ? null : trigger.toString()))) {
                        changed = false;
                    }
                }
            } else if (typeId == PnlType.DAY.getId()) {
                if ((StringUtils.areEqual(entry.getSymbol(), getSymbolText())) && (StringUtils.areEqual(entry.getValue(), getSelectedPriceType().getSecCode()))) {
                    changed = false;
                }
            } else if (typeId == PnlType.REALIZED.getId()) {
                if ((StringUtils.areEqual(entry.getOperator(), getSelectedOperator())) && (StringUtils.areEqual(entry.getValue(), String.valueOf(host.getSelectedPercent())))) {
                    changed = false;
                }
            } else if (typeId == PnlType.UNREALIZED.getId()) {
                // Compared as text, so the picker's formatted value must match the stored string
                // exactly to count as unchanged.
                changed = !StringUtils.areEqual(entry.getValue(), getSelectedDateText());
            }
        }
        return changed;
    }

    /**
     * Handles the result from select contract.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. An OK result with a contract updates the subscription's
        // price rule. OK without a contract, or a cancel, closes the screen only when no contract
        // was picked earlier, and result code 10 closes it regardless.
        if (requestCode == RequestCodes.SELECT_CONTRACT) {//  return from select contract screen
            if ((resultCode == Activity.RESULT_OK) && (data != null)) {// result from Select Contract
                ContractSelectedParcelable contract = null;
                if (data.getExtras() != null) {
                    contract = ContractSelectedParcelable.fromIntent(data);
                }
                if (contract != null) {
                    subscription.setPrice(contract);
                } else {
                    finishIfNoContract();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finishIfNoContract();
            } else if (resultCode == 10) {
                finishHost();
            }
        }
    }

    /**
     * Only makes rows visible and never hides any; an ACCOUNT condition without a symbol opens the
     * picker instead and reveals no rows.
     */
    public void showFields() {// shows the fields of the current condition type
        int[] indices = new int[0];
        if (conditionType == PnlType.REALIZED) {
            indices = percentFieldIds;
        } else if (conditionType == PnlType.ACCOUNT) {
            if (subscription.getSymbol() == null) {//  start by opening the contract selection screen
                openContractPicker();
            } else {
                indices = priceFieldIds;
                TextView currencySymbol = (TextView) findView(ViewIds.contract_label);
                currencySymbol.setEnabled(!editMode);
                if (!editMode) {
                    // The listener is attached only outside edit mode, so an existing ACCOUNT
                    // condition cannot change its contract from here.
                    currencySymbol.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {//  open the contract selection screen
                            openContractPicker();
                        }
                    });
                }
                currencySymbol.setText(subscription.getCurrency());
            }
        } else if (conditionType == PnlType.DAY) {
            indices = symbolFieldIds;
        } else if (conditionType == PnlType.UNREALIZED) {
            indices = dateFieldIds;
        }
        int length = indices.length;
        for (int i = 0, p = length; i < p; ++i) {
            findView(indices[i]).setVisibility(View.VISIBLE);
        }
    }

    public void resetDatePicker() {
        dateTimePicker.reset();
    }

    public final void openContractPicker() {
        // Skipped while the activity is finishing, e.g. after finishIfNoContract, so no picker
        // opens over a closing screen.
        if (!getHostActivity().isFinishing()) {
            Intent intent = createSelectIntent();// open select contract screen to get symbol
            // The picker gets the returnToParent flag and a one-entry security type filter holding
            // the FILTER code.
            intent.putExtra("atws.form.selectcontract.returnToParent", true);
            intent.putExtra("atws.form.selectcontract.secTypeFilter", new String[]{SecurityType.FILTER.getCode()});
            startActivityFor(intent, RequestCodes.SELECT_CONTRACT);
        }
    }

    /**
     * Saves the instance state.
     */
    public void saveState(Bundle outState) {
        // Saves the picker text whatever the condition type, but initialize reads it back only for
        // UNREALIZED conditions.
        String conditionDate = getSelectedDateText();
        if (conditionDate != null) {
            outState.putString("conditionDateTime", conditionDate);
        }
    }

    public void startActivityFor(Intent intent, int code) {
        getHostActivity().startActivityForResult(intent, code);
    }

    /**
     * Only ACCOUNT conditions are checked: a missing price, or one whose value is 0.0, returns
     * false and puts the price error in the caption. Other types always pass.
     */
    public final boolean validateCondition() {// show error message if something is wrong
        PriceValue currentPrice = host.getSelectedPrice();
        boolean valid = !((conditionType == PnlType.ACCOUNT) && ((currentPrice == null) || (currentPrice.getValue() == 0.0d)));
        if (!valid) {
            subscription.setCaption(ResourceStrings.get(StringIds.price_invalid));
        }
        return valid;
    }
}
