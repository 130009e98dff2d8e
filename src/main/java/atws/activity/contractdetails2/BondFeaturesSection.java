/*
 * Shows boolean bond feature flags, with a "none" label in the section title when the record has
 * no feature data. createSectionView inflates that label into the title's extra container and
 * finds the indicator. initData sets features, and initViews builds a boolean-type wrapper over
 * them. On each record, the label, the indicator and the section's has-content flag follow whether
 * the wrapper finds data.
 */
package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import control.Record;

import java.util.List;

import app.resources2.ResourceStrings;

import app.marketdata.IntFlags;

import app.contracts.SymbolInfo;

public class BondFeaturesSection extends BaseCdSectionWrapper {

    public View noneLabel;
    public View indicator;
    public BondDataWrapper bondDataWrapper;
    public List features;

    public BondFeaturesSection(ViewGroup container, ContractDetailsHost info, SymbolInfo symbol) {
        super("bond_features", container, info, symbol, R.layout.contract_details_section_bond_features, ResourceStrings.getString(R.string.BOND_FEATURES));
    }

    @Override
    public void updateRecord(Record r) {
        // The label and the indicator are always opposite: when there is data the indicator shows
        // and the label hides, and when there is none it is the other way round.
        boolean shouldBeVisible = bondDataWrapper.hasData(r);
        BaseUIUtil.setVisibleOrGone(noneLabel, !shouldBeVisible);
        BaseUIUtil.setVisibleOrGone(indicator, shouldBeVisible);
        setHasContent(shouldBeVisible);
        if (shouldBeVisible) {
            if (bondDataWrapper != null) {
                bondDataWrapper.update(r);
            }
        }
    }

    @Override
    public IntFlags getRecordSource() {
        // Requests the feature fields whether or not the section is active.
        return BondDataField.createFlagsList(features);
    }

    @Override
    public void initViews() {
        // Needs features from initData; with a null list the wrapper has nothing to show.
        bondDataWrapper = new BondDataWrapper(
                getHost().activity(),
                getContentView(),
                features,
                BondDataWrapper.DataType.BOOLEAN_TYPE
        );
    }

    @Override
    public void initData(Object paramObject) {
        features = BondDataField.FEATURES;

    }

    @Override
    public View createSectionView(String titlePrefix) {
        // Sets noneLabel and indicator, which updateRecord toggles, so this must run before the
        // first record arrives.
        View sectionView = super.createSectionView(titlePrefix);
        ViewGroup extra = sectionView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(sectionView.getContext()).inflate(R.layout.contract_details_section_bonds_features_none, extra);
        noneLabel = extra.findViewById(R.id.none_label);
        indicator = sectionView.findViewById(R.id.sectionIndicator);
        return sectionView;
    }

}
