/*
 * Drop-down editor for an order's time-in-force, whose list can also hold two switch rows, ORTH
 * and algo routing, next to the TIF values. Each switch row is added or removed to match what the
 * subclass reports as supported, and the list is re-sorted by priority after each addition.
 * applyValue reads both flags and the raw TIF text from OrderFields, then resolves the text
 * against the current values and, if needed, the rules' TIF list. TifPresenter handles selection
 * and text updates and shows or hides the rows outside the list. TifDropDownAdapter draws the
 * switch and plain rows, and reads switch state through TifOptionsState. Toggling a switch marks
 * the editor changed, stores the flag and notifies the row listener through submitSelection. Most
 * hooks default to false or null, so subclasses supply real flag readers and support checks.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.navigation.NavigationHub;
import atws.shared.activity.base.ActivityHost;
import atws.shared.app.AppHost;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;
import atws.shared.util.LinksUtils;

import app.resources2.ResourceStrings;

import orders.ExchangeCapability;
import orders.OrderFields;
import orders.OrderKey;
import orders.OrderRulesResponse;
import orders.TimeInForce;

import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import utils.Logger2;

/**
 * Drop down selector for the order Time in Force.
 */
public abstract class TimeInForceEditor extends OrderDropDownParamItem {
    /**
     * Tri-state flag: null means unknown. isOrthOn treats null as off, and updateOrthView hides
     * orthRow while the flag is null.
     */
    public Boolean orthEnabled;
    /**
     * These three views are looked up in onAttached and are null until then; most users check for
     * null first.
     */
    public View orthRow;
    public View infoIcon;

    /**
     * Switch entry for ORTH with priority 98, one below algoItem's 99; after an add, the list is
     * sorted by ExchangeCapability.priorityOrder, so these numbers set where the switch rows fall.
     */
    public ExchangeCapability orthItem = new ExchangeCapability(TimeInForce.ORTH.getCode(),
                                                                98);
    public Boolean algoEnabled;
    public View algoRow;

    public ExchangeCapability algoItem = new ExchangeCapability(TimeInForce.USE_ALGO.getCode(),
                                                                99);

    /**
     * Used only to name the editor in the unrecognized-value log in applyValue.
     */
    public final String tifName;


    public TimeInForceEditor(OrderPanelHost panel,
                      ArrayList<ExchangeCapability> labels,
                      View owner,
                      OrderFieldBase.ValueListener listener,
                      String tifName) {
        // Uses the standard TIF label, value and row view ids.
        this(panel, labels, owner, ViewIds.tif_label, ViewIds.tif_value, ViewIds.tif_row, listener, tifName);
    }

    public TimeInForceEditor(
            OrderPanelHost panel,
            ArrayList<ExchangeCapability> labels,
            View owner,
            int nameViewId,
            int valueViewId,
            int layoutId,
            OrderFieldBase.ValueListener listener,
            String tifName) {
        super(panel, labels, owner, nameViewId, valueViewId, layoutId, listener);
        this.tifName = tifName;
    }

    /**
     * Opens the FAQ entry keyed "crypto_buy_limit_info"; shared by the editor's info icon and by
     * PAX rows in the list.
     */
    public static void showCryptoBuyLimitInfo() {
        FaqUtils.openFaqWithResId("crypto_buy_limit_info", 0);
    }

    @Override
    public void onUpdate() {
        // Re-syncs both switch entries with the current support checks; ORTH goes first, then
        // algo.
        refreshOrthSelection();
        refreshAlgoSelection();
    }

    public final void refreshOrthSelection() {
        // A position above -1 counts as present in the adapter.
        boolean currentlyHasOrth = getTifAdapter().getPosition(orthItem) > -1;
        boolean needsOrth = isOrthSupported();
        updateSelection(orthItem, needsOrth, currentlyHasOrth);
    }

    public final void refreshAlgoSelection() {
        boolean currentlyHasAlgo = getTifAdapter().getPosition(algoItem) > -1;
        boolean needsAlgo = isAlgoSupported();
        updateSelection(algoItem, needsAlgo, currentlyHasAlgo);
    }

    /**
     * Only two cases change the list. Required and absent adds the item, re-sorts and applies
     * state. Present but not required removes it. For example, ORTH becoming supported while
     * missing adds orthItem. The popup is reset in every case, including when nothing changed.
     */
    public final void updateSelection(ExchangeCapability item, boolean required, boolean present) {
        if (required && !present) {
            getTifAdapter().add(item);
            getTifAdapter().sort(ExchangeCapability.priorityOrder);
            applyState();
        } else if (!required && present) {
            getTifAdapter().remove(item);
            applyState();
        }
        resetDropDownPopup();
    }

    public boolean isOrthOn() {
        // A null flag reads as false.
        return Logger2.booleanOrDefault(orthEnabled, false);
    }

    public boolean isAlgoOn() {
        return Logger2.booleanOrDefault(algoEnabled, false);
    }

    /**
     * Hook called by applyValue whenever a value was resolved. The second argument receives
     * allowsCustomTif(), not the ORTH state.
     */
    public void onItemBound(ExchangeCapability selected, boolean isOrthOn) {
        // sub-class responsibility
    }

    /**
     * The ORTH and algo flags are set first, then the TIF is resolved. Lookup goes through the
     * current values, then the rules' TIF list when the first match is the default. When
     * allowsCustomTif() is true, a non-empty unmatched text becomes an ad-hoc entry. With no match
     * at all, the value falls back to the default.
     */
    @Override
    public void applyValue(Object source) {
        // Any source other than OrderFields throws ClassCastException.
        OrderFields fields = (OrderFields) source;
        // Flags are set before the TIF is resolved, so the popup and onItemBound see the values
        // from these fields.
        setOrthFromFields(fields);
        setAlgoFromFields(fields);

        Object raw = readRawValue(fields);
        // A null raw value becomes "", which never creates an ad-hoc entry below.
        String rawText = raw != null ? raw.toString() : "";

        List<ExchangeCapability> items = getValues();
        ExchangeCapability found = null;
        // A single-space value skips both lookups, so found stays null here.
        if (!StringUtils.isEqual(" ", rawText)) {
            // A default result from the editor's own values sends the search on to the rules'
            // TIFs; with no rules, null is passed as the list.
            found = (ExchangeCapability) OrderEntryUtils.findParamHolderFromList(
                    items,
                    rawText
            ).getValue();

            if (ExchangeCapability.isDefault(found)) {
                OrderRulesResponse rules = getOrderRules2();
                found = (ExchangeCapability) OrderEntryUtils.findParamHolderFromList(
                        rules != null ? rules.getTifs() : null,
                        rawText
                ).getValue();
            }
        }

        // When true, this also makes applyValue end with notifyChanged(null).
        boolean applyPeers = allowsCustomTif();
        if ((found == null || ExchangeCapability.isDefault(found)) &&
                applyPeers &&
                StringUtils.isNotEmpty(rawText)) {
            // Example: with allowsCustomTif() true, unmatched text "XYZ" becomes an entry named
            // "XYZ" with priority -1 and the third flag set to true.
            found = new ExchangeCapability(rawText,
                                           -1,
                                           true
            );
        }

        // The editor is never given null; an unresolved value becomes createDefault().
        setValue(found != null ? found : ExchangeCapability.createDefault());

        // The error is logged only for rules-backed fields with a non-empty value list and
        // non-empty text; other misses fall to the default silently.
        if (found != null) {
            onItemBound(found, applyPeers);
        } else if (source instanceof OrderFields.RulesBackedOrderFields &&
                items != null &&
                items.size() > 0 &&
                StringUtils.isNotEmpty(rawText)) {
            Logger2.error(
                    String.format("Failed to update '%s' Time-In-Force item since '%s' wasn't recognized. Available range:%s",
                                  tifName,
                                  rawText,
                                  items));
        }

        if (applyPeers) {
            getRows().onChange(this, null);
        }
    }

    /**
     * Accepts a Boolean as is, and a String through parseBoolean, where only "true" (any case) is
     * true. Anything else, null included, stores null, meaning unknown.
     */
    public final void setOrthFromFields(OrderFields fields) {
        Object o = readOrthValue(fields);
        if (o instanceof Boolean) {
            setOrthEnabled((Boolean) o);
        } else if (o instanceof String) {
            setOrthEnabled(Boolean.parseBoolean((String) o));
        } else {
            setOrthEnabled(null);
        }
    }

    /**
     * Default goes through getOrderFlag, which returns null, so orthEnabled ends null unless a
     * subclass overrides one of them.
     */
    public Object readOrthValue(OrderFields fields) {
        return getOrderFlag(fields);
    }

    /**
     * Same conversion rules as setOrthFromFields, applied to the algo routing value.
     */
    public final void setAlgoFromFields(OrderFields fields) {
        Object o = readAlgoValue(fields);
        if (o instanceof Boolean) {
            setAlgoEnabled((Boolean) o);
        } else if (o instanceof String) {
            setAlgoEnabled(Boolean.parseBoolean((String) o));
        } else {
            setAlgoEnabled(null);
        }
    }

    /**
     * Default goes through getRouting, which returns null, leaving algoEnabled null.
     */
    public Object readAlgoValue(OrderFields fields) {
        return getRouting(fields);
    }

    /**
     * Reads the raw Time-In-Force value from the order fields.
     */
    public Object readRawValue(OrderFields fields) {
        // Subclasses can override this to read the TIF from another field.
        return fields.getTotalValue();
    }

    /**
     * Resetting the popup makes it pick up the new switch state on its next build.
     */
    public void setOrthEnabled(Boolean enabled) {
        orthEnabled = enabled;
        resetDropDownPopup();
    }

    public void setAlgoEnabled(Boolean enabled) {
        algoEnabled = enabled;
        resetDropDownPopup();
    }

    /**
     * Relies on createAdapter having built a TifDropDownAdapter.
     */
    public TifDropDownAdapter getTifAdapter() {
        return (TifDropDownAdapter) super.getAdapter();
    }

    /**
     * Default false disables ad-hoc entries and the notifyChanged call in applyValue.
     */
    public boolean allowsCustomTif() {
        return false;
    }

    @Override
    public TifOptionsState createPopupCallbacks(OrderFieldViews rowContext) {
        // The adapter casts its presenter's host to this type to read switch state.
        return new TifOptionsState(rowContext);
    }

    @Override
    public AbstractDropDownController.DropDownAdapter createAdapter(Activity host, List items, AbstractDropDownController proxy) {
        return new TifDropDownAdapter(host, LayoutIds.tif_drop_down_item, items, proxy);
    }

    @Override
    public ExchangeCapability parseValue(String selectedText) {
        // Returns the first value whose display name matches under Logger2.sameText, or null if
        // none matches.
        for (ExchangeCapability itemParamHolder : (List<ExchangeCapability>) getValues()) {
            if (Logger2.sameText(itemParamHolder.getExchange().getDisplayName(), selectedText)) {
                return itemParamHolder;
            }
        }

        return null;
    }

    @Override
    public ExchangeCapability findValueByText(String text) {
        // Ignores the text and always returns the default entry.
        return ExchangeCapability.createDefault();
    }

    @Override
    public String formatValue(Object value) {
        return itemName((ExchangeCapability) value);
    }

    public String itemName(ExchangeCapability selectedValue) {
        // Null formats as an empty string.
        return (selectedValue != null) ? selectedValue.getExchange().getDisplayName() : "";
    }

    public boolean isSelectable(ExchangeCapability itemParamHolder) {
        // super.canAddValue runs before the null check, so it can receive null; NONE is never
        // selectable.
        return super.canAddValue(itemParamHolder)
                && itemParamHolder != null
                && !StringUtils.areEqual(itemParamHolder.getExchange(), TimeInForce.NONE);
    }

    @Override
    public boolean canAddValue(Object value) {
        ExchangeCapability pro = (ExchangeCapability) value;
        return isSelectable(pro);
    }

    @Override
    public int getFocusViewId() {
        return ViewIds.tif_anchor;
    }

    public boolean isOrthSupported() {
        // False by default, so the ORTH entry is removed or never added unless a subclass reports
        // support.
        return isOrderFlagApplicable();
    }

    public boolean isOrthDisabledByRules() {
        return false;
    }

    public boolean isAlgoSupported() {
        // False by default, as for ORTH.
        return isRoutingApplicable();
    }

    /** The order's ORTH flag (outside regular trading hours); null: unknown. */
    public Object getOrderFlag(OrderFields fields) {
        return null;
    }

    /** The order's algo routing; null: unknown. */
    public Object getRouting(OrderFields fields) {
        return null;
    }

    /** Whether the chosen TIF offers the ORTH flag. */
    public boolean isOrderFlagApplicable() {
        return false;
    }

    /** Whether the chosen TIF offers the algo routing. */
    public boolean isRoutingApplicable() {
        return false;
    }

    /** The rules option the row stands for; null for none. */
    public OrderKey getOrderKey() {
        return null;
    }

    @Override
    public ExchangeCapability getCurrentValue() {
        return (ExchangeCapability) super.getCurrentValue();
    }

    /** The TIFs to choose from. */
    public List getItems() {
        return getValues();
    }

    public boolean isHidden() {
        return !isVisible();
    }

    /** Whether the order's state hides the row whatever its values; a row that hides so overrides it. */
    public boolean isForcedHidden() {
        return false;
    }

    /** Whether the order is no longer active (the row then only shows its value). */
    public boolean isInactive() {
        return false;
    }

    /** Whether the current value may stand (see isValidValue()). */
    public boolean isValueValid() {
        return isValidValue();
    }

    public boolean isValueShown() {
        return true;
    }

    public boolean isEditorShown() {
        return isEditable();
    }

    /** Whether the TIF is read from the contract's snapshot. */
    public boolean isSnapshotMode() {
        return false;
    }

    /** Shows the current value again. */
    public void refreshDisplay() {
        // Redisplays the current value without changing it.
        displayValue(getCurrentValue());
    }

    /** Tells the row's listener that the value changed from oldValue to newValue. */
    public void fireValueChanged(Object oldValue, Object newValue) {
        onSelectionChanged(oldValue, newValue);
    }

    /** The chosen TIF changed: onValueChanged hears of it. */
    @Override
    public void onItemChanged(Object previousItem, Object currentItem) {
        onValueChanged(previousItem, currentItem);
    }

    public void onValueChanged(Object oldValue, Object newValue) {
    }

    public boolean isAlgoDisabledByRules() {
        return false;
    }

    @Override
    public AbstractDropDownController createPopup(SpinnerPopupCallbacks callback) {
        // The adapter casts getHost() to TifPresenter, so this must keep returning that type.
        return new TifPresenter(callback);
    }

    @Override
    public void onAttached() {
        // A layout without these ids leaves them null, and the update methods in TifPresenter then
        // skip them.
        orthRow = getContainer().findViewById(ViewIds.orth_row);
        algoRow = getContainer().findViewById(ViewIds.algo_row);
        infoIcon = getContainer().findViewById(ViewIds.tif_info_icon);
    }

    /**
     * Only the click listener changes here; visibility is left as it is. For a PAX TIF, the FAQ
     * listener is set through clientAmFilter; otherwise the listener is cleared.
     */
    public final void bindInfoIcon(ExchangeCapability current) {
        if (current != null && TimeInForce.PAX.equals(current.getExchange())) {
            FaqUtils.setClickListenerIf(infoIcon, FaqUtils.clientAmFilter, v -> showCryptoBuyLimitInfo());
        } else {
            infoIcon.setOnClickListener(null);
        }
    }

    public static class TifDropDownAdapter extends AbstractDropDownController.DropDownAdapter {
        /**
         * Returning true consumes touches that reach a switch row itself, so they are not passed
         * on as a list item pick.
         */
        public static final View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };

        public TifDropDownAdapter(Activity ctx, int resourceId, List<ExchangeCapability> items, AbstractDropDownController h) {
            super(ctx, resourceId, items, h);
        }

        @Override
        public float measureRow(TextPaint paint, final int row) {
            int rowType = getItemViewType(row);
            if (rowType == DropDownRowType.TIF_ORTH.id() ||
                    rowType == DropDownRowType.TIF_USE_ALGO.id()) {
                // Switch rows get a fixed width of 200 dp in pixels, rounded. At density 2.0, 200
                // × 2 + 0.5 = 400.5 gives 400.
                return (int) (200 * getContext().getResources().getDisplayMetrics().density + 0.5f);
            }
            return super.measureRow(paint, row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int rowType = getItemViewType(position);
            // Both switch rows inflate the same layout and may reuse a recycled view, so each bind
            // sets icon, text, info visibility, listener and enabled state again.
            if (rowType == DropDownRowType.TIF_ORTH.id()) {
                if (convertView == null) {
                    convertView = getInflater().inflate(LayoutIds.tif_switch_row, null);
                }

                ImageView orthIcon = convertView.findViewById(ViewIds.switch_row_icon);
                orthIcon.setImageDrawable(ResourceStrings.getDrawable(DrawableIds.ic_tif_orth));

                // The shared layout's info button is used only by the algo row, so it is hidden
                // here.
                convertView.findViewById(ViewIds.switch_row_info).setVisibility(View.GONE);

                TextView orthName = convertView.findViewById(ViewIds.switch_row_text);
                orthName.setText(StringIds.tif_orth);

                SwitchCompat orthSwitch = convertView.findViewById(ViewIds.switch_row_switch);
                // The adapter's host is the TifPresenter, and its host is the TifOptionsState, as
                // built by createPopup and createPopupCallbacks.
                final TifPresenter orth = (TifPresenter) getHost();
                final TifOptionsState dropDownPopup = (TifOptionsState) orth.getHost();


                // Any earlier listener is cleared and the checked state is applied before this
                // bind attaches its listener, so restoring it does not call onOrthToggled.
                orthSwitch.setOnCheckedChangeListener(null);
                orthSwitch.setChecked(dropDownPopup.isOrthChecked());
                orthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        orth.onOrthToggled(isChecked);
                    }
                });


                // When the rules disable ORTH, the switch shows its state but can't be toggled.
                boolean disabled = dropDownPopup.isOrthDisabled();
                orthSwitch.setEnabled(!disabled);

                convertView.setOnTouchListener(consumeTouchListener);

                return convertView;
            } else if (rowType == DropDownRowType.TIF_USE_ALGO.id()) {
                if (convertView == null) {
                    convertView = getInflater().inflate(LayoutIds.tif_switch_row, null);
                }

                ImageView algoIcon = convertView.findViewById(ViewIds.switch_row_icon);
                algoIcon.setImageDrawable(ResourceStrings.getDrawable(DrawableIds.ic_tif_algo));

                View info = convertView.findViewById(ViewIds.switch_row_info);
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPriceMgmtInfo();
                    }
                });

                TextView algoName = convertView.findViewById(ViewIds.switch_row_text);
                algoName.setText(StringIds.tif_use_algo);

                SwitchCompat algoSwitch = convertView.findViewById(ViewIds.switch_row_switch);

                final TifPresenter host = (TifPresenter) getHost();
                final TifOptionsState dropDownPopup = (TifOptionsState) host.getHost();
                // The same order as for the ORTH row: listener cleared, checked state restored,
                // then the new listener attached.
                algoSwitch.setOnCheckedChangeListener(null);
                algoSwitch.setChecked(dropDownPopup.isAlgoChecked());
                algoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        host.onAlgoToggled(isChecked);
                    }
                });

                boolean disabled = dropDownPopup.isAlgoDisabled();
                algoSwitch.setEnabled(!disabled);

                convertView.setOnTouchListener(consumeTouchListener);

                return convertView;
            } else {
                ExchangeCapability item = (ExchangeCapability) getItem(position);
                // Plain rows are labelled through the callbacks' formatItem.
                String text = getHost().getHost().formatItem(item);

                if (convertView == null) {
                    convertView = getInflater().inflate(LayoutIds.tif_item_row, null);
                }
                TextView name = convertView.findViewById(ViewIds.tif_item_text);
                name.setText(text);

                // A recycled row may carry an earlier PAX listener, so non-PAX rows clear it as
                // well as hiding the icon.
                boolean needsPaxIcon = item != null && TimeInForce.PAX.equals(item.getExchange());
                View icon = convertView.findViewById(ViewIds.tif_item_info);
                if (needsPaxIcon) {
                    icon.setVisibility(View.VISIBLE);

                    FaqUtils.setClickListenerIf(icon, FaqUtils.clientAmFilter, v -> showCryptoBuyLimitInfo());
                } else {
                    icon.setVisibility(View.GONE);
                    icon.setOnClickListener(null);
                }

                styleRow(position, convertView, true);
                return convertView;
            }
        }

        /**
         * Does nothing unless the app host is an ActivityHost. The link's address (or the default one
         * when it can't be fetched) opens as a web page.
         */
        public final void showPriceMgmtInfo() {
            final AppHost app = NavigationHub.getLoginIntents().getAppState();
            if (app instanceof ActivityHost) {
                ((ActivityHost) app).requestLink("price_mgmt_info", LinksUtils.getAccountFaqUrl(),
                        new LinksUtils.UrlFetchFailureCallback() {
                            // Opens whatever string is delivered, as the page address.
                            @Override
                            public void onUrl(String errorData) {
                                openLink(errorData);
                            }

                            @Override
                            public void onKey(String key) {
                                // A link known only by its key has no address to open here: the account FAQ page stands in.
                                openLink(LinksUtils.getAccountFaqUrl());
                            }

                            public void openLink(final String url) {
                                ((ActivityHost) app).openWebPage(((ActivityHost) app).activity(), url, true, null, null);
                            }
                        });
            }
        }
    }

    /**
     * Inner class, so it reads the editor's current flags; the adapter queries it each time a
     * switch row is bound.
     */
    public class TifOptionsState extends SpinnerPopupCallbacks {
        public TifOptionsState(OrderFieldViews popupDropDown) {
            super(popupDropDown);
        }

        public boolean isOrthDisabled() {
            return TimeInForceEditor.this.isOrthDisabledByRules();
        }

        public boolean isAlgoDisabled() {
            return TimeInForceEditor.this.isAlgoDisabledByRules();
        }

        public boolean isOrthChecked() {
            return TimeInForceEditor.this.isOrthOn();
        }

        public boolean isAlgoChecked() {
            return TimeInForceEditor.this.isAlgoOn();
        }
    }

    /**
     * Popup selector that re-syncs the switch entries after each pick and keeps the label, rows
     * and info icon up to date.
     */
    public class TifPresenter extends DropDownPopupSelector {
        public TifPresenter(SpinnerPopupCallbacks callback) {
            super(callback);
        }

        @Override
        public void setSelectedItem(Object val) {
            // Values other than ExchangeCapability throw ClassCastException.
            applyItem((ExchangeCapability) val);
        }

        public void applyItem(ExchangeCapability value) {
            super.setSelectedItem(value);
            // Support can depend on the chosen TIF, so both switch entries are re-checked after
            // the base selection is stored.
            refreshOrthSelection();
            refreshAlgoSelection();
        }

        @Override
        public void attachToView() {
            super.attachToView();
            setInfoListeners(true);
        }

        @Override
        public void updateText() {
            // Without a text view, nothing below runs: the label, rows, icon and redraw are all
            // skipped.
            TextView selection = getHost().getTextView();
            if (selection != null) {
                String currentValue = getHost().formatItem((ExchangeCapability)getSelected());
                selection.setText(currentValue);
                TimeInForceEditor.this.getDataLabel().setText(currentValue);
                updateOrthView();
                updateAlgoView();
                updateInfoIcon();

                TimeInForceEditor.this.redraw();
            }
        }

        public final void updateOrthView() {
            if (orthRow != null) {
                // Shown only while the editor is visible, ORTH is supported and the flag is known;
                // then the row is visible exactly when ORTH is on.
                if (TimeInForceEditor.this.isVisible() && TimeInForceEditor.this.isOrthSupported() && orthEnabled != null) {
                    BaseUIUtil.setVisibleOrGone(orthRow, TimeInForceEditor.this.isOrthOn());
                } else {
                    orthRow.setVisibility(View.GONE);
                }
            }
        }

        public final void updateInfoIcon() {
            if (infoIcon != null) {
                ExchangeCapability current = (ExchangeCapability) TimeInForceEditor.this.getCurrentValue();

                // The same PAX test as bindInfoIcon, but visibility changes too, and the listener
                // is left unchanged when hidden.
                if (current != null && TimeInForce.PAX.equals(current.getExchange())) {
                    infoIcon.setVisibility(View.VISIBLE);

                    FaqUtils.setClickListenerIf(infoIcon, FaqUtils.clientAmFilter,
                            v -> showCryptoBuyLimitInfo());
                } else {
                    infoIcon.setVisibility(View.GONE);
                }
            }
        }

        public final void updateAlgoView() {
            if (algoRow != null) {
                if (TimeInForceEditor.this.isVisible() && TimeInForceEditor.this.isAlgoSupported() && algoEnabled != null) {
                    BaseUIUtil.setVisibleOrGone(algoRow, TimeInForceEditor.this.isAlgoOn());
                } else {
                    algoRow.setVisibility(View.GONE);
                }
            }
        }

        public final void submitSelection() {
            OrderFieldBase.ValueListener listener = TimeInForceEditor.this.getRows();
            ExchangeCapability val = (ExchangeCapability) TimeInForceEditor.this.getCurrentValue();
            // Extended listeners get the current value as both extra arguments; others get a plain
            // onChange. updateText then refreshes the display.
            if (listener instanceof OrderFieldBase.ExtendedValueListener) {
                ((OrderFieldBase.ExtendedValueListener) listener).onChangeWithExtra(TimeInForceEditor.this, val, val);
            } else {
                listener.onChange(TimeInForceEditor.this, val);
            }
            updateText();
        }

        public void onOrthToggled(final boolean isChecked) {
            // Marked changed before the flag is stored and the listener is told, so the change is
            // counted as a user edit.
            TimeInForceEditor.this.setChanged(true);
            TimeInForceEditor.this.setOrthEnabled(isChecked);
            submitSelection();
        }

        public void onAlgoToggled(final boolean isChecked) {
            TimeInForceEditor.this.setChanged(true);
            TimeInForceEditor.this.setAlgoEnabled(isChecked);
            submitSelection();
        }

        public final void setInfoListeners(final boolean isVisible) {
            // All three views must exist; if any is missing, no listener is touched.
            if (orthRow != null && algoRow != null && infoIcon != null) {
                if (isVisible) {
                    setClickableNonInteractive(orthRow);
                    setClickableNonInteractive(algoRow);

                    // The info icon gets its listener only for a PAX value, as bindInfoIcon
                    // decides.
                    bindInfoIcon((ExchangeCapability) TimeInForceEditor.this.getCurrentValue());
                } else {
                    orthRow.setOnClickListener(null);
                    algoRow.setOnClickListener(null);
                    infoIcon.setOnClickListener(null);
                }
            }
        }

        @Override
        public void setHidden(final boolean hidden) {
            super.setHidden(hidden);
            // Hiding removes the row and icon listeners, and showing restores them.
            setInfoListeners(!hidden);
        }
    }
}
