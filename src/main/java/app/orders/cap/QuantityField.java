/*
 * Integer quantity parameter limited to 1 through 100, defaulting to 25, with a slider running
 * from 25 to 100. Parsed and typed values pass through clampQuantity. Display text is the bare
 * number while the edit text has focus and the localized quantity format otherwise. An optional
 * TextWatcher is attached once the base editor has built the edit text.
 */
package app.orders.cap;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.ui.component.NumberParser;
import atws.shared.ui.component.SliderColorState;

import app.dalvarel.IntegerEditorBase;

import app.resources2.ResourceStrings;

import resources.StringIds;
import resources.ViewIds;

import java.util.List;
import java.util.UnknownFormatConversionException;

public class QuantityField extends IntegerEditorBase implements CapItem {

  /**
   * Read once when the class loads; formatQuantity falls back to the plain number if this pattern
   * has a bad conversion.
   */
  public static final String quantityFormat = ResourceStrings.getString(StringIds.quantityFormatId);

  public QuantityField(ViewGroup contentPanel,
                       Activity ctx,
                       List opsWords,
                       View root,
                       OrderFieldBase.ValueListener listener,
                       TextWatcher textWatcher) {
    super(contentPanel,
        null,
        ctx,
        opsWords,
        root,
        Integer.MAX_VALUE, ViewIds.capValue, ViewIds.quantityLabel, ViewIds.quantityHint,
        Integer.MAX_VALUE, Integer.MAX_VALUE,
        listener);

    TextView editText = getEditText();
    // Either the edit text or the watcher may be missing, and then no listener is added.
    if (editText != null && textWatcher != null) {
      editText.addTextChangedListener(textWatcher);
    }
  }

  @Override
  public int getVisibility() {
    return View.VISIBLE;
  }

  @Override
  public int getRowId() {
    return ViewIds.capRow;
  }

  @Override
  public String serialize() {
    return ((Integer) getCurrentValue()).toString();
  }

  @Override
  public Integer deserialize(String value) {
    return parseValue(value);
  }

  public String formatQuantity(Integer value) {
    try {
      View dialogView = getEditText();
      boolean hasFocus = dialogView != null && dialogView.hasFocus();
      // Null gives an empty string; with focus 50 shows as "50", without focus it goes through
      // quantityFormat.
      return value == null ? "" : (hasFocus ? value.toString() : String.format(quantityFormat, value.toString()));
    } catch (UnknownFormatConversionException e) {
      return value.toString();
    }
  }

  @Override
  public String toDisplayString(Object item) {
    return formatQuantity((Integer) item);
  }

  @Override
  public Integer getDefaultValue() {
    return 25;
  }

  @Override
  public SliderColorState createWheelModel() {
    SliderColorState sliderColorState = new SliderColorState(Double.valueOf(((Integer) this.getCurrentValue()).intValue()), (double) 25);
    sliderColorState.setMinimum(25d).setMaximum(100d);
    return sliderColorState;
  }

  /** The quantity steps by 25, as its slider does. */
  @Override
  public Integer getStep() {
    return 25;
  }

  @Override
  public int getMaxValue() {
    return 100;
  }

  @Override
  public Integer parseValue(String value) {
    Integer pv = IntegerEditorBase.parseInteger(value);
    return clampQuantity(pv);
  }

  /**
   * Null and anything below 1 become 1, larger values are capped at getMaxValue(): 0 gives 1, 60
   * stays 60, 250 gives 100.
   */
  public final Integer clampQuantity(Integer value) {
    if (value == null || value < 1)
      return 1;
    return Math.min(value, getMaxValue());
  }

  @Override
  public void applyTypedText(String text) {
    // With no value set the default 25 is used, and that old value is what NumberParser.parse
    // receives with the text.
    Integer v = (Integer) getValue();
    if (v == null)
      v = getDefaultValue();
    int oldValue = v.intValue();
    // The parsed double is truncated toward zero before clamping, so 37.9 becomes 37.
    int newValue = Double.valueOf(NumberParser.parse(text, oldValue)).intValue();
    int clamped = clampQuantity(newValue);
    setValue(clamped);
  }

  @Override
  public void applyValue(Object item) {
  }

}
