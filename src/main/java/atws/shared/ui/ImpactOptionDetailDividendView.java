/*
 * A linear layout that inflates the dividend card into itself, styles it with the dividend
 * background and equal padding, and keeps references to its title, subtitle and footer texts.
 * bindRecord copies the three dividend strings from a Record into those texts, relying on
 * initViews having already run from the constructor.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.Record;

import resources.DimenRes;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.ViewIds;

import app.resources2.ResourceStrings;

public class ImpactOptionDetailDividendView extends LinearLayout {

    public TextView titleView;
    public TextView subtitleView;
    public TextView footerView;

    public ImpactOptionDetailDividendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Inflating with this view as root attaches the layout's views directly beneath it, so the
     * findViewById lookups below search them.
     */
    public final void initViews(Context context) {
        inflate(context, LayoutIds.impact_option_detail_dividend, this);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(DrawableIds.dividend_background);
        // One pixel size from the dividend_padding dimension, applied to all four sides.
        int padding = ResourceStrings.getDimensionPixelSize(DimenRes.dividend_padding);
        setPadding(padding, padding, padding, padding);
        titleView = (TextView) findViewById(ViewIds.dividend_title);
        subtitleView = (TextView) findViewById(ViewIds.dividend_subtitle);
        footerView = (TextView) findViewById(ViewIds.dividend_footer);
    }

    public void bindRecord(Record record) {
        titleView.setText(record.dividendTitle());
        subtitleView.setText(record.dividendSubtitle());
        footerView.setText(record.dividendFooter());
    }
}
