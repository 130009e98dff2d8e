/*
 * A linear layout that inflates the option greek panel into itself and holds its delta, gamma,
 * theta and vega texts. bindRecord, and updateGreeks which only delegates to it, write the
 * Record's four greek values into those texts. GREEK_LABELS groups the four model-option market
 * data fields that correspond to them.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import control.Record;

import resources.LayoutIds;
import resources.ViewIds;

public class ImpactOptionGreekView extends LinearLayout {

    public TextView deltaView;
    public TextView gammaView;
    public TextView thetaView;
    public TextView vegaView;

    /**
     * Flags for the four model greek fields; nothing in this class reads them itself.
     */
    public static final IntFlags GREEK_LABELS = new IntFlags(
            MarketDataField.F_MODEL_OPTION_DELTA,
            MarketDataField.F_MODEL_OPTION_GAMMA,
            MarketDataField.F_MODEL_OPTION_THETA,
            MarketDataField.F_MODEL_OPTION_VEGA
    );

    public ImpactOptionGreekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Called from the constructor; the four text fields stay null until this runs, so bindRecord
     * depends on it.
     */
    public final void initViews(Context context) {
        inflate(context, LayoutIds.impact_option_greek, this);
        setGravity(Gravity.NO_GRAVITY);

        gammaView = (TextView) findViewById(ViewIds.greek_gamma);
        thetaView = (TextView) findViewById(ViewIds.greek_theta);
        vegaView = (TextView) findViewById(ViewIds.greek_vega);
        deltaView = (TextView) findViewById(ViewIds.greek_delta);
    }

    /**
     * Each text is fully replaced with the string Record returns, with no formatting applied here.
     */
    public void bindRecord(Record record) {
        deltaView.setText(record.delta());
        gammaView.setText(record.gamma());
        thetaView.setText(record.theta());
        vegaView.setText(record.vega());
    }

    /** The record's greeks changed: the four texts show them again. */
    public void updateGreeks(Record record) {
        bindRecord(record);
    }
}
