/*
 * Row holder for an expanded quote row: it shows bid and ask text, a chart snapshot or its error
 * text, partition info and an option exercise button. The constructor finds and sets up the views
 * once. bind reads the ExpanderRow behind the model item, updates those views and stores the conid
 * that the trade button later uses. Compact holders hide the trailing view and skip bind entirely.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtils;

import control.ConnectionController;
import control.Record;

import app.resources2.ResourceStrings;

import model2.ColumnModelBase;

import partitioned.PartitionedInfoView;

import resources.ColorIds;
import resources.DimenRes;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.Logger2;

public abstract class QuoteRowHolder extends CellHolder {
    public final View trailingView;
    public final ChartView chartView;
    public final int chartHeight;
    public final TextView textView;
    public final TextView bidSizePriceView;
    public final TextView askPriceSizeView;
    public final View bidAskContainer;
    public final PartitionedInfoView infoView;

    public String symbolText;
    /**
     * True once the snapshot animation has run for the current chart; cleared when the chart falls
     * back to error text.
     */
    public boolean chartAnimated;
    public final boolean compact;
    public final static String emptyPriceText = ResourceStrings.getString(StringIds.empty_price);
    public final static String unavailableText = ResourceStrings.getString(StringIds.unavailable);
    /**
     * Taken from the record on each bind with a row; it stays null until the first such bind.
     */
    public String conid;
    public final View tradeButton;

    public QuoteRowHolder(View view, boolean compact) {
        super(view);
        this.compact = compact;
        trailingView = view.findViewById(ViewIds.trailing_view);
        if (compact) {
            trailingView.setVisibility(View.GONE);
        }
        chartView = (ChartView)view.findViewById(ViewIds.chart);
        chartView.recycleBitmap(false);
        chartView.chartFontSize(getDefaultTextSize());
        chartHeight = ResourceStrings.getDimensionPixelSize(DimenRes.chart_height);
        textView = (TextView)view.findViewById(ViewIds.chart_text);

        bidSizePriceView = (TextView)view.findViewById(ViewIds.bid_size_price);
        BaseUIUtil.setContentDescriptionByMode(bidSizePriceView, null, "BID_SIZE_X_PRICE");
        askPriceSizeView = (TextView)view.findViewById(ViewIds.ask_price_size);
        BaseUIUtil.setContentDescriptionByMode(askPriceSizeView, null, "ASK_PRICE_X_SIZE");
        bidAskContainer = view.findViewById(ViewIds.bid_ask_container);

        // trade button (option exercise)
        tradeButton = view.findViewById(ViewIds.trade_button);
        tradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the conid stored by the latest bind, so a click opens option exercise for
                // the record bound last.
                OptionExerciseUtils.openOptionExercise(ConnectionController.getController().createRecordForConid(getConidOf(QuoteRowHolder.this)));
            }
        });

        LayoutInflater inflater = (LayoutInflater)view.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        infoView = new PartitionedInfoView(inflater, view);
    }

    public static float getDefaultTextSize() {
        return ResourceStrings.getDimension(DimenRes.chart_font_size);
    }

    @Override
    public void bind(ColumnModelBase baseItem) {
        // Compact rows keep whatever they showed, since none of their views are updated.
        if (compact)
            return;

        // getExpander must return an ExpanderRow or null, or the cast throws.
        final ExpanderRow row = (ExpanderRow)baseItem.getExpander();
        if (row != null) {
            // BID-ASK
            Record rec = row.getRecord();
            int putCallTextColor = BaseUIUtil.getOrderTypeFromRecord(rec, rec.getTypeCode(), false);

            conid = String.valueOf(rec.getConid());
            symbolText = rec.getSymbol();

            // Any other value shows formatted prices; when getOrderTypeFromRecord returns 2, both
            // sides show ??? instead.
            if (putCallTextColor != 2) {
                String bidSize = rec.bidSize();
                String askSize = rec.askSize();

                CharSequence bidPrice = BaseUIUtil.formatPipsPrice(rec.getBidPrice(), rec.getPriceRule());
                CharSequence askPrice = BaseUIUtil.formatPipsPrice(rec.getAskPrice(), rec.getPriceRule());

                // A side counts as present when either its price or its size is non-empty; a
                // missing size becomes empty text in the format.
                boolean notEmptyBid = StringUtils.isNotEmpty(bidPrice) || StringUtils.isNotEmpty(bidSize);
                boolean notEmptyAsk = StringUtils.isNotEmpty(askPrice) || StringUtils.isNotEmpty(askSize);

                if (notEmptyBid || notEmptyAsk) {
                    // Left to right, the bid reads size x price and the ask reads price x size,
                    // e.g. 100 x 1.25 and 1.26 x 200; right to left, both are swapped and
                    // bidi-wrapped.
                    setBidAskText( // if bid/ask price/size are not available - is left empty
                            notEmptyBid ? (!BaseUIUtil.isRtl() ? String.format("%s x %s", StringUtils.nullToEmpty(bidSize), Logger2.asString(bidPrice)) : BaseUIUtil.wrapBidi(String.format("%s x %s", Logger2.asString(bidPrice), StringUtils.nullToEmpty(bidSize)))) : "",
                            notEmptyAsk ? (!BaseUIUtil.isRtl() ? String.format("%s x %s", Logger2.asString(askPrice), StringUtils.nullToEmpty(askSize)) : BaseUIUtil.wrapBidi(String.format("%s x %s", StringUtils.nullToEmpty(askSize), Logger2.asString(askPrice)))) : ""
                    );
                } else {
                    // Hide BidAsk icons/views in case both price/size are not present
                    setBidAskText(null, null);
                }
            } else {
                setBidAskText("???", "???");
            }

            ChartPaintData p = row.getChartPaint();
            // Without a bitmap, the chart is hidden and the error text takes its place at the same
            // width and height.
            if (!p.hasBitmap()) {
                String errorText = p.getErrorText();
                chartView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(errorText);
                ViewGroup.LayoutParams lp = textView.getLayoutParams();
                lp.width = getViewWidth(textView);
                lp.height = chartHeight;
                textView.setLayoutParams(lp);
                if (ConnectionController.isExtLogEnabled())
                    Logger2.log("Adapter bitmap REMOVED " + row.getId() + " TEXT:" + errorText, true);
                // Cleared so the chart animates again once a bitmap returns.
                chartAnimated = false;
            } else {
                textView.setVisibility(View.GONE);
                chartView.setVisibility(View.VISIBLE);
                chartView.setChartPaintData(p);
                // Animates only when the paint data is visible and this holder has not animated
                // since the last reset.
                if (p.isVisible() && !chartAnimated) {
                    // start animation only 1 time
                    chartView.startSnapshotAnimation(p);
                    chartAnimated = true;
                }
                ViewGroup.LayoutParams lp = chartView.getLayoutParams();
                lp.width = getViewWidth(chartView);
                lp.height = chartHeight;
                chartView.setLayoutParams(lp);
                if (ConnectionController.isExtLogEnabled())
                    Logger2.log("Adapter ChartPaintData SET " + row.getConidExchange() + " " + p, true);
            }

            infoView.update(rec);

            // trade button visibility
            String putCallFlagValue = rec.getPutCallFlag();
            // The button shows only for a non-empty put/call flag other than the text false.
            BaseUIUtil.setVisibleOrGone(tradeButton, StringUtils.isNotEmpty(putCallFlagValue) && !StringUtils.areEqual(putCallFlagValue, Boolean.FALSE.toString()));
        } else {
            // With no expander row, blank bid and ask texts hide their container, and the chart,
            // text, info and button are hidden.
            setBidAskText("", "");
            textView.setVisibility(View.GONE);
            chartView.setVisibility(View.GONE);
            infoView.update(null);
            tradeButton.setVisibility(View.GONE);
        }
    }

    public final int getViewWidth(View view) {
        // Multiplies before dividing to limit integer truncation: a 1080-pixel screen at 60
        // percent gives 648.
        return BaseUIUtil.getScreenWidth(view.getContext()) * ResourceStrings.getInteger(ColorIds.chart_width_percent) / 100;
    }

    public final void setBidAskText(CharSequence bidText, CharSequence askText) {
        // The container is visible when either side has text; both texts are set even while it is
        // hidden.
        BaseUIUtil.setVisibleOrGone(bidAskContainer, StringUtils.hasText(bidText) || StringUtils.hasText(askText));
        bidSizePriceView.setText(bidText);
        askPriceSizeView.setText(askText);

    }

    public static String getConidOf(QuoteRowHolder row) {
        return row.conid;
    }
}
