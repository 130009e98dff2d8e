/*
 * Options greeks section that is never hidden. It requests the greek label fields as its market
 * data flags and binds each record delivered while resumed to an ImpactOptionGreekView.
 */
package atws.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.ui.ImpactOptionGreekView;
import atws.shared.util.FaqUtils;

import app.marketdata.IntFlags;

import control.Record;

import org.json.JSONException;

/**
 * Section displays options greek parameters.
 */
public class ContractDetailsGreeksFragment extends BaseMarketDataFragment {

    private ImpactOptionGreekView m_greekView;

    @Override
    public boolean isSectionHidden() {
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsGreeksFragment";
    }

    @Override
    public IntFlags mktDataFlags() {
        return ImpactOptionGreekView.GREEK_LABELS;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_greekView = (ImpactOptionGreekView) view.findViewById(R.id.greek_section);
        final View faqImageView = view.findViewById(R.id.infoSign);
        // The info sign opens the FAQ entry keyed "options_greeks".
        FaqUtils.setFaqClickListener(faqImageView, "options_greeks");
    }

    @Override
    public void updateUiFromRecordImpl(final Record record) {
        // m_greekView is set in onViewCreatedGuarded, and records reach this method only while
        // resumed, after that lookup.
        m_greekView.bindRecord(record);
    }

}
