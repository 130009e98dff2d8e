/*
 * Adapts the option profit/performance detail fragment so it can sit in the contract-details sheet
 * as a section. It inflates its own layout and wires the info sign to an FAQ topic. At attach time
 * it builds a section descriptor from the fragment arguments, and sectionData and sectionName read
 * from that descriptor. Each record's position string is turned into an integer size and passed to
 * onSizeChanged.
 */
package atws.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.impact.options.details.ImpactOptPerfDetailFragment;
import atws.shared.util.FaqUtils;

import contractdetails.SectionView;

import control.Record;

import portfolio.PositionUtils;

import app.contractdetails.sheet.SectionDescriptorHolder;

public class ContractDetailsOptPerfDetailFragment extends ImpactOptPerfDetailFragment implements ContractDetailsSection {

    private SectionDescriptorHolder m_fragLogic;

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        // Runs after the superclass attach; until then m_fragLogic is null, so sectionData and
        // sectionName return null.
        m_fragLogic = new SectionDescriptorHolder(getArguments());
    }

    @Override
    public View onCreateViewGuarded(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contract_details_3_opt_perf_detail, container, false);

        View btnFaq = v.findViewById(R.id.perf_infoSign);
        FaqUtils.setFaqClickListener(btnFaq, "options_profit_probability_performance_graph");

        return v;
    }

    @Override
    public void setContainer(SectionView section) {
    }

    @Override
    public void updateUiFromRecord(Record record) {
        String pos = record.position();

        // The size stays at 1 when the position is null, is zero according to PositionUtils, or
        // cannot be parsed. For example "5" gives 5, while "1.5" throws, is logged and leaves 1.
        int positionUI = 1;
        if (pos != null && PositionUtils.isNonZero(pos)) {
            try {
                positionUI = Integer.parseInt(pos);
            } catch (NumberFormatException e) {
                logger().err(".updateUiFromRecord. Can't parse position to integer. Position string: " + pos);
            }
        }

        this.onSizeChanged(positionUI);
    }

    @Override
    public SectionConfig sectionData() {
        return m_fragLogic != null ? m_fragLogic.getSectionDescriptor() : null;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsOptPerfDetailFragment";
    }

    @Override
    public String sectionName() {
        SectionConfig sectionData = sectionData();
        return sectionData != null ? sectionData.getCodeName() : null;
    }
}
