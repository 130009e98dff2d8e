/*
 * Holds a value TextView together with a label and an indicator view, and recolors itself each
 * time the value text changes. setValues stores three key strings, a compare value and a market
 * data status, then refreshState matches the trimmed text against the keys. A matching key shows a
 * label and that key's text and background colors, and a text equal to the compare value gets the
 * default text color on the highlight background. onFinishInflate must run first, because it
 * resolves the colors, finds the child views and hooks up the watcher that re-runs refreshState
 * after every edit.
 */
package atws.shared.activity.dalvarel;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;

import control.MktDataAvailability;

import resources.ColorRes;
import resources.DimenIds;
import resources.StringIds;
import resources.ViewIds;

import app.resources2.ResourceStrings;

import text.StringUtils;

/**
 * Container of value editor.
 * Listens to changes in the attached value TextView and updates its label and colors.
 */
public class PriceWheelTextViewContainer extends RelativeLayout {
  /**
   * Shared by all instances and used as the background whenever the text equals compareValue,
   * whether or not a key matches.
   */
  public static final int highlightColor = ResourceStrings.getColor(ColorRes.priceWheelHighlight);
  public static final int transparentColor = ResourceStrings.getColor(android.R.color.transparent);

  public String firstKey;
  public String secondKey;
  public String thirdKey;
  public String hintText;
  /**
   * Text that, when the value view shows it, switches the background to highlightColor and keeps
   * defaultTextColor.
   */
  public String compareValue;

  public int firstTextColor;
  public int secondTextColor;
  public int thirdTextColor;

  public int firstBgColor;
  public int secondBgColor;
  public int thirdBgColor;
  public int defaultTextColor;

  /**
   * The labels are read and uppercased once, when the class loads, and are not updated afterwards.
   */
  public static final String firstLabel = ResourceStrings.getString(StringIds.priceWheelFirstLabel).toUpperCase();
  public static final String secondLabel = ResourceStrings.getString(StringIds.priceWheelSecondLabel).toUpperCase();
  public static final String thirdLabel = ResourceStrings.getString(StringIds.priceWheelThirdLabel).toUpperCase();

  public TextView valueView;
  public TextView labelView;
  public TextView hintView;

  public PriceWheelTextViewContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    // In the layout editor the method stops here, so no colors are resolved, no child views are
    // looked up and no watcher is attached.
    if (isInEditMode()) {
      return;
    }

    firstBgColor = BaseUIUtil.resolveColor(getContext(), DimenIds.priceWheelFirstBg);
    secondBgColor = BaseUIUtil.resolveColor(getContext(), DimenIds.priceWheelSecondBg);
    thirdBgColor = BaseUIUtil.resolveColor(getContext(), DimenIds.priceWheelThirdBg);

    firstTextColor = BaseUIUtil.resolveColor(getContext(), DimenIds.priceWheelFirstText);
    secondTextColor = BaseUIUtil.resolveColor(getContext(), DimenIds.priceWheelSecondText);
    thirdTextColor = BaseUIUtil.resolveColor(getContext(), DimenIds.priceWheelThirdText);

    setBackgroundColor(transparentColor);

    valueView = (TextView) findViewById(ViewIds.priceWheelValue);

    labelView = (TextView) findViewById(ViewIds.priceWheelLabel);
    hintView = (TextView)findViewById(ViewIds.priceWheelIndicator);

    // Label and indicator start hidden and are shown only by refreshState once a key matches.
    labelView.setText("");
    labelView.setVisibility(GONE);
    hintView.setVisibility(GONE);

    // Records the value view's inflated color for its current drawable state (0 if none is
    // defined), so it can be restored when no key matches or the text equals compareValue.
    defaultTextColor = valueView.getTextColors().getColorForState(valueView.getDrawableState(), 0);

    valueView.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Routed through the static onTextChanged so that every edit re-runs refreshState on this
        // container.
        PriceWheelTextViewContainer.onTextChanged(PriceWheelTextViewContainer.this);
      }
    });

    refreshState();
  }

  public static void onTextChanged(PriceWheelTextViewContainer owner) {
    owner.refreshState();
  }

  public static void updateIndicator( String mktDataStatus, TextView hintView ) {
    if( hintView == null ) {
      return;
    }
    // Integer.MAX_VALUE is used as a "no color" marker: a virtual or snapshot status keeps it, so
    // the diamond text is cleared and the view's visibility is left unchanged.
    int color = Integer.MAX_VALUE;
    if( !MktDataAvailability.isVirtualOrSnapshot( mktDataStatus )) {
      // A delayed or frozen status uses the fixed delayed color, and any other status uses the
      // color the view resolves for the indicator attribute.
      if( MktDataAvailability.isDelayedOrFrozen( mktDataStatus )) {
        color = ResourceStrings.getColor( ColorRes.delayedMarketData );
      } else {
        color = BaseUIUtil.getColorFromView( hintView, DimenIds.marketDataIndicator );
      }
    }

    if( color != Integer.MAX_VALUE ) {
      hintView.setVisibility( VISIBLE );
      hintView.setText( "\u25C6" );
      hintView.setTextColor( color );
    } else {
      hintView.setText( "" );
    }
  }

  public TextView getValueView() {
    return valueView;
  }

  public final void refreshState() {
    int textColor;
    int bgColor;
    String label;

    // Trimmed so that surrounding spaces in the edited text don't prevent a key match.
    String text = valueView.getText().toString().trim();
    // The first key shows thirdLabel, the second shows firstLabel and the third shows secondLabel.
    // For example, with setValues("1.25", "1.30", "1.35", "1.30", s) and the text "1.30", the
    // second key matches, firstLabel is shown, and because the text equals compareValue the view
    // gets defaultTextColor on highlightColor.
    if (StringUtils.isEqual(firstKey, text)) {
      label = thirdLabel;

      textColor = StringUtils.isEqual(text, compareValue) ? defaultTextColor : firstTextColor;
      bgColor = StringUtils.isEqual(text, compareValue) ? highlightColor : firstBgColor;
    } else if (StringUtils.isEqual(secondKey, text)) {
      label = firstLabel;

      textColor = StringUtils.isEqual(text, compareValue) ? defaultTextColor : secondTextColor;
      bgColor = StringUtils.isEqual(text, compareValue) ? highlightColor : secondBgColor;
    } else if (StringUtils.isEqual(thirdKey, text)) {
      label = secondLabel;

      textColor = StringUtils.isEqual(text, compareValue) ? defaultTextColor : thirdTextColor;
      bgColor = StringUtils.isEqual(text, compareValue) ? highlightColor : thirdBgColor;
    } else {
      // No key matched, so label stays null and the else branch below runs; that branch applies
      // defaultTextColor, so this textColor value is not used.
      textColor = transparentColor;
      bgColor = StringUtils.isEqual(text, compareValue) ? highlightColor : transparentColor;
      label = null;
    }

    if (StringUtils.isNotEmpty(label)) {
      labelView.setText(label);
      valueView.setTextColor(textColor);

      labelView.setTextColor(textColor);
      setBackgroundColor(bgColor);
      labelView.setVisibility(VISIBLE);

      // The indicator is refreshed only while a label is visible; the else branch hides it.
      updateIndicator( hintText, hintView );
    } else {
      labelView.setVisibility(GONE);
      hintView.setVisibility(GONE);
      setBackgroundColor(bgColor);
      valueView.setTextColor(defaultTextColor);
    }
  }


  /**
   * Stores all five values together and then repaints, so keys and compare value are never applied
   * half-updated.
   */
  public void setValues(String first, String second, String third, String compareValue, String hintText) {
    firstKey = first;
    secondKey = second;
    thirdKey = third;
    this.hintText = hintText;
    this.compareValue = compareValue;
    refreshState();
  }
}
