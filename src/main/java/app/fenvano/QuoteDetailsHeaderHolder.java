/*
 * Paints a quote header from a Record. updateFromRecord first sets the symbol title, then the
 * price views, which the RecordTextPainter base fills from the three view lists. All five views
 * must exist in the root at construction.
 */
package app.fenvano;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.RecordTextPainter;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.contracts.SymbolInfo;

import java.util.List;

import text.StringUtils;

public class QuoteDetailsHeaderHolder extends RecordTextPainter {
  public final TextView symbolView;
  public final View pricesContainer;
  public final TextView lastPriceView;
  public final TextView changePriceView;
  public final TextView changePercentView;

  public QuoteDetailsHeaderHolder(View root) {
    super(root);
    // requireView is used for each view, so a layout missing any of these ids fails here rather
    // than at paint time.
    symbolView = (TextView) BaseUIUtil.requireView(root, R.id.symbol);
    pricesContainer = BaseUIUtil.requireView(root, R.id.pricesContainer);
    lastPriceView = (TextView) BaseUIUtil.requireView(root, R.id.last_price);
    changePriceView = (TextView) BaseUIUtil.requireView(root, R.id.change_price);
    changePercentView = (TextView) BaseUIUtil.requireView(root, R.id.change_percent);
  }

  @Override
  public String getLoggerName() {
    return "QuoteDetailsHeaderHolder";
  }

  public final void bindPrices(Record r) {
    // The prices container is hidden when the record has no display name, but the base painter
    // still updates the price views.
    boolean hasDisplayName = StringUtils.isNotEmpty(r.getDisplayNameOrDefault());
    BaseUIUtil.setVisibleOrGone(pricesContainer, hasDisplayName);
    super.updateFromRecord(r);
  }

  public final void bindHeader(Record r) {
    // The title joins the exchange description from SymbolInfo with the record's symbol text,
    // using formatWithSuffix.
    String exchangeName = SymbolInfo.describeRecord(r);
    CharSequence symbol = BaseUIUtil.buildRecordText(symbolView.getContext(), r);
    CharSequence title = BaseUIUtil.formatWithSuffix(exchangeName, symbol);
    symbolView.setText(title);
  }

  /**
   * Each list gives the base painter exactly one view: percent change here, price change in
   * getTextViews, and last price in getAllViews.
   */
  @Override
  public List getPrefixedViews() {
    return nonNullViews(changePercentView);
  }

  @Override
  public List getTextViews() {
    return nonNullViews(changePriceView);
  }

  @Override
  public List getAllViews() {
    return nonNullViews(lastPriceView);
  }

  @Override
  public void updateFromRecord(Record r) {
    bindHeader(r);
    bindPrices(r);
  }
}
