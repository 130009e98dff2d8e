package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import control.Record;

import java.util.List;
import java.util.Set;

import app.resources2.ResourceStrings;
import orders.OrderKey;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import resources.DimenRes;
import text.StringUtils;

/**
 * Base for an order data field backed by UI views.
 */
public abstract class OrderFieldBase implements OrderParamController {
  public OrderPanelHost source;
  public final Record record;

  public String text;
  public Object secondaryValue;
  public Object value;
  public String id;
  public Object defaultValue;

  public boolean visible;
  public boolean enabled = true;
  public boolean highlighted;
  public boolean locked;
  public boolean valid;
  public boolean changed;
  public boolean editable;
  public boolean tracked;
  public boolean submitted;

  public OrderFieldViews presenter;
  public ValueListener listener;
  public final Activity activity;
  public OrderRulesResponse orderRules;

  /**
   * Runs the three-argument constructor first, so activity, source, record and listener are
   * already set when createPresenter is called.
   */
  public OrderFieldBase(FieldViewsBuilder presentBuilder) {
    this(presentBuilder.getActivity(), presentBuilder.getCallbacks(), presentBuilder.getDataSource());

    // This overridable method runs during construction, so a subclass override sees its own fields
    // still uninitialised. If it returns null, attach is skipped and presenter stays null, which
    // makes every presenter-based method below throw.
    OrderFieldViews presenter = createPresenter(presentBuilder);
    if (presenter != null) {
      attach(presenter, presentBuilder.getItems());
    }
  }

  /**
   * Builds order data field.
   *
   * <p>
   * Call {@link #attach} method to complete construction of the field.
   *
   * @param callbacks command callback listener.
   * @param dataSource main source of order input data.
   */
  public OrderFieldBase(Activity activity, ValueListener callbacks, OrderPanelHost dataSource) {
    this.activity = activity;
    source = dataSource;
    // Only OrderEntryView2 hosts supply a record. Any other host, including null, gets
    // Record.EMPTY, so record is never null.
    record = dataSource instanceof OrderEntryView2 ? ((OrderEntryView2) dataSource).getRecord() : Record.EMPTY;
    listener = callbacks;
  }

  /**
   * Trims the text unless it is a single space; returns empty string for empty text.
   */
  public static String normalizeText(String text) {
    // Null or empty input becomes "". A lone space is returned as is, and anything else is
    // trimmed, so "  1.5 " becomes "1.5".
    if (StringUtils.isNotEmpty(text)) {
      if(!StringUtils.stringsEqual(" ", text)) {
        text = text.trim();
      }
    } else {
      text = "";
    }
    return text;
  }

  /**
   * Builds UI controller for this field.
   *
   * @param builder
   * @return
   */
  public OrderFieldViews createPresenter(FieldViewsBuilder builder) {
    return new OrderFieldViews(this, builder);
  }

  public void setTracked(boolean b) {
    tracked = b;
  }

  public boolean getCustomLabel() {
    return tracked;
  }

  /**
   * @return data field control interface.
   */
  public ValueListener getRows() {
    return listener;
  }

  /**
   * @param listener
   */
  public void setListener(ValueListener listener) {
    this.listener = listener;
  }

  /**
   * Override to display summary message instead of field value.
   *
   * @return string to be displayed
   */
  public String getSummary() {
    return null;
  }

  /**
   * @return currently assigned value of this field.
   */
  public Object getValue() {
    return this.value;
  }

  /**
   * Override to assign value to the widget.
   *
   * @param value
   */
  public abstract void applyValue(Object value);

  /**
   * Stores new value without changing UI state.
   * <p>
   * To set value and change UI state use {@link #setValue}.
   *
   * @param value new value to be stored in the field.
   */
  public void storeValue(Object value) {
    this.value = value;
  }

  /**
   * @return true by default.
   */
  public boolean canEdit() {
    return true;
  }

  /**
   * @return the dialog assigned to this entry field.
   */
  public Dialog getDialog() {
    // Goes through the presenter's child, so attach must have run first.
    return getOptionalPreview().getDialog();
  }

  /**
   * @return whether the field is locked.
   */
  public boolean getOrderTemplate() {
    return isLocked();
  }

  public void showDialog(Dialog dialog) {
    getOptionalPreview().showDialog(dialog);
  }

  public View getView() {
    return presenter.getRootView();
  }

  /**
   * The id of the view, searched upward from the field's root, that takes the focus;
   * Integer.MAX_VALUE when the field has none.
   */
  public int getFocusViewId() {
    return Integer.MAX_VALUE;
  }

  public Object getSecondaryValue() {
    return secondaryValue;
  }

  public void applyState() {
    // Only the editable and highlighted flags reach the views, whose first flag is the disabled
    // state. The other state flags are not applied here.
    presenter.updateFieldVisibility(!editable, highlighted);
  }

  public String getText() {
    return text;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
    applyState();
  }

  public OrderFieldViews getPresenter() {
    return presenter;
  }

  public abstract void showValue(Object value);

  /**
   * @return source/host of this field values.
   */
  public OrderPanelHost getHost() {
    return source;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Record getRecord() {
    return record;
  }

  public void setEnabled(final boolean enabled) {
    // Besides storing the flag, this also enables or disables the presenter's secondary views.
    this.enabled = enabled;
    getPresenter().setSecondaryEnabled(enabled);
  }

  /**
   * Checks if value is valid and sets display color accordingly
   */
  public void updateValidity() {
    // Validates the entered value from getCurrentValue, not the stored value.
    setDisplayValid(isValidValue(getCurrentValue()));
  }

  /**
   * Override if part of the field value depends on others.
   */
  public void onUpdate() {
    refreshEnabledState();
  }

  /**
   * Override when the field's enabled state follows the order's state; called on each update.
   */
  public void refreshEnabledState() {
  }

  /**
   * The text that stands for the field's value: the formatted current value unless a field
   * keeps its own form.
   */
  public String getDisplayText() {
    return getCurrentText();
  }

  /**
   * Displays formatted value, or empty text for {@code null}.
   *
   * @param value
   */
  public void displayValue(Object value) {
    // Null is never passed to formatValue; the field shows empty text instead.
    setDisplayText(value != null ? formatValue(value) : "");
  }

  public void setDisplayValid(boolean visible) {
    presenter.applyState(visible);
  }

  /**
   * Override to check if entered value is valid
   *
   * @param value - field value
   * @return true if value is valid
   */
  public boolean isValidValue(Object value) {
    return true;
  }

  /**
   * @param value
   */
  public void setSecondaryValue(Object value) {
    this.secondaryValue = value;
  }

  public abstract Object parseValue(String string);

  public abstract String formatValue(Object value);

  /**
   * Displays given text as field entered value.
   *
   * @param value
   */
  public void setDisplayText(String value) {
    presenter.setLabelText(value);
  }

  /**
   * @return currently entered field value.
   */
  public abstract Object getCurrentValue();

  /**
   * @return currently entered value formatted, or {@code null} if there is none.
   */
  public String getCurrentText() {
    Object current = getCurrentValue();
    // formatValue is only called for a non-null current value.
    return current != null ? formatValue(current) : null;
  }

  /**
   * @return whether currently entered value is valid.
   */
  public boolean isValidValue() {
    return isValidValue(getCurrentValue());
  }

  public boolean isLocked() {
    return locked;
  }

  /**
   * Stores lock state and passes it to the views.
   */
  public void setLocked(boolean locked) {
    this.locked = locked;
    presenter.setCellVisible(locked);
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public boolean isValid() {
    return valid;
  }

  public boolean isVisibleAndValid() {
    return isVisible() && isValid();
  }

  public View getContainer() {
    return presenter.getRootView();
  }

  /**
   * The field's primary view (the one its builder names as primary), or null when it has none.
   */
  public View getPrimaryView() {
    return presenter.getEditView();
  }

  /**
   * Shows the field enabled or disabled.
   */
  public void setEnabledState(boolean enabled) {
    setEnabled2(enabled);
  }

  /**
   * Enables or disables the field (setEnabled also switches its primary view).
   */
  public void setEnabled2(boolean enabled) {
    setEnabled(enabled);
  }

  public boolean isVisible() {
    return visible;
  }

  /**
   * @return TextView based label assigned to this data field
   */
  public TextView getDataLabel() {
    return presenter.getTextView();
  }

  /**
   * The text view of the field (its builder's label view), where the value is displayed.
   */
  public TextView getTextView() {
    return presenter.getTextView();
  }

  public OrderDialogController getOptionalPreview() {
    return presenter.getChild();
  }

  /**
   * @return editable state of this data field.
   */
  public boolean isEditable() {
    return editable;
  }

  /** The row shows its value without letting it be edited. */
  public boolean isReadOnly() {
    return false;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * True when the field shows and hides its row itself (e.g. OrderConditionsController).
   */
  public boolean handlesVisibility() {
    return false;
  }

  /**
   * A warning about the current value to show the user; null when there is none.
   */
  public String getWarning() {
    return null;
  }

  public boolean hasPendingChanges() {
    return changed;
  }

  @Override
  public void markChanged(boolean changed) {
    setChanged(changed);
  }

  public void setChanged(boolean changed) {
    this.changed = changed;
  }

  public void setSubmitted(boolean submitted) {
    this.submitted = submitted;
  }

  /**
   * Called once the order is submitted: the row's edits count as sent.
   */
  public void onSubmitted() {
    setChanged(false);
  }

  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  public void refresh() {
    presenter.refreshChild();
  }

  public void redraw() {
    presenter.onRefresh();
  }

  /**
   * Hook for subclasses; does nothing by default.
   */
  public void onReset() {
  }

  /**
   * @return order rules set by {@link #setOrderRules(OrderRulesResponse)}.
   */
  public OrderRulesResponse getOrderRules() {
    return orderRules;
  }

  public void setOrderRules(OrderRulesResponse orderRules) {
    this.orderRules = orderRules;
  }

  /**
   * The order rules the field works with: the ones set here, unless a subclass keeps its own.
   */
  public OrderRulesResponse getOrderRules2() {
    return getOrderRules();
  }

  public boolean hasRuleError() {
    return checkRuleError(isValidValue(getCurrentValue()));
  }

  /**
   * @return true when value is not valid and the rules presets list this field's key.
   */
  public boolean checkRuleError(boolean valid) {
    // A valid value never counts as a rule error. A missing rules response, presets or key set
    // also yields false.
    if (valid) {
      return false;
    }
    OrderRulesResponse rules = getOrderRules();
    OrderPresets presets = rules != null ? rules.getPriceIncrementRules() : null;
    Set keyIds = presets != null ? presets.getInvalidFields() : null;
    // The key id is boxed to Integer to match the set's elements. With the default EMPTY_OPTION
    // key, an error is reported only if the presets list that id.
    return keyIds != null && keyIds.contains(Integer.valueOf(getRulesType().getNumber()));
  }

  /**
   * The name a panel keeps the field under (the cap panel's keys).
   */
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * The value the field returns to on a reset by its panel.
   */
  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * Sets the value, displays it and passes it to the widget.
   */
  public void setValue(Object value) {
    // Unlike storeValue, this also refreshes the display and the widget.
    this.value = value;
    updateValue(value);
  }

  public void updateValue(Object value) {
    // The text is shown through the presenter first, then the subclass widget receives the value.
    displayValue(value);
    showValue(value);
  }

  /**
   * @return rules key this order field type is responsible for.
   */
  public OrderKey getRulesType() {
    return BaseOrderEntryDataHolder.EMPTY_OPTION;
  }

  public int getMaxValue() {
    return Integer.MAX_VALUE;
  }

  /**
   * @param rule
   * @return whether provided rule is applicable to this field type.
   */
  public boolean isAllowed(OrderRulesType rule) {
    return false;
  }

  public String getHint() {
    return null;
  }

  public View getLabel() {
    return presenter.getFocusView();
  }

  public int getHighlightColor() {
    return ResourceStrings.getColor(DimenRes.field_highlight);
  }

  /**
   * @return top and bottom padding, in pixels, of a tracked field's label.
   */
  public int getDefaultColor() {
    return ResourceStrings.getDimen(DimenRes.field_default);
  }

  public OrderFieldViews.TextFieldView getEventListener() {
    return presenter.getLabelField();
  }

  public boolean isVisibleFor(OrderRulesType orderRulesType) {
    return visible;
  }

  /**
   * May override.
   *
   * @return Default is {@link Integer#MAX_VALUE}.
   */
  public int getPresetMax() {
    return Integer.MAX_VALUE;
  }

  /**
   * Called when views are attached, before {@link #populate} is called.
   */
  public void onAttached() {
  }

  /**
   * This method is final so the order stays fixed: the presenter is set and its child and padding
   * are prepared before onAttached, and populate runs last.
   */
  public final void attach(OrderFieldViews presenter, List preset) {
    this.presenter = presenter;
    this.presenter.initChild();
    this.presenter.applyPadding();
    onAttached();
    populate(activity, preset);
  }

  /**
   * Use to add children to presentation layout.
   *
   * @param preset elements this field should display.
   */
  public void populate(Activity activity, List preset) {
    presenter.onItems(activity, preset);
  }

  /**
   * Only holds the flag. Whether onChange respects it is up to each subclass.
   */
  public abstract static class SwitchableListener implements ValueListener {
    public boolean enabled = true;

    public SwitchableListener() {
    }

    public boolean isEnabledFlag() {
      return enabled;
    }

    public void enable() {
      enabled = true;
    }

    public void disable() {
      enabled = false;
    }
  }

  public interface ExtendedValueListener extends ValueListener {
    void onChangeWithExtra(Object oldValue, Object newValue, Object extra);
  }

  /** The listener of a field's value under its other name; FieldListener.NO_OP ignores every change. */
  public interface FieldListener extends ValueListener {
  }

  public interface ValueListener {
    /**
     * Shared listener that ignores every change.
     */
    ValueListener NO_OP = new ValueListener() {
      @Override
      public void onChange(Object layoutId, Object layoutGroup) {
      }
    };

    void onChange(Object oldValue, Object newValue);
  }
}
