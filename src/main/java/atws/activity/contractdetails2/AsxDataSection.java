/*
 * Shows a contract's ASX data as label/value rows, built on the first record update that carries
 * ASX data. initView hides the section and finds the row container. onRecordUpdate then inflates
 * one row per AsxDataField into that container and sets loaded, so later updates add nothing. A
 * row whose field has a tooltip gets an info icon; tapping it shows the multiplier tooltip.
 * getFlags asks the market-data subscription for the ASX_DATA field only.
 */
package atws.activity.contractdetails2;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;

import control.Record;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.contracts.SymbolInfo;
import app.resources2.ResourceStrings;

public class AsxDataSection extends BaseCdSectionWrapper {

    public static final AppSettings SECTION_CONFIG = AppSettings.ASX_DATA;
    public ViewGroup container;
    /**
     * Stops the rows from being added twice. If setLoaded resets it, the next update with ASX data
     * appends a new set of rows without removing the old ones.
     */
    public boolean loaded;

    public AsxDataSection(ViewGroup view, ContractDetailsHost host, SymbolInfo symbolInfo) {
        super(
                SECTION_CONFIG.getId(),
                view,
                host,
                symbolInfo,
                R.layout.contract_details_section_asx_data,
                R.string.FINANCIAL_INSTRUMENT_DESCRIPTION
        );
    }

    @Override
    public void onRecordUpdate(Record record) {
        // A null getAsxData means the data has not arrived yet, so the update is ignored and the
        // check runs again on the next update.
        if (record.getAsxData() != null && !loaded) {
            fillFields(getHost().activity().getLayoutInflater(), container, R.layout.asx_data_name_value, record);
            loaded = true;
        }
    }

    /**
     * Static, so it needs no section instance: a caller passes its own inflater, container and row
     * layout. The layout must contain views with ids label and value, plus infoSign for fields
     * with a tooltip.
     */
    public static void fillFields(LayoutInflater layoutInflater, ViewGroup rootView, int itemLayoutId, Record record) {
        for (AsxDataField field : AsxDataField.values()) {
            int labelId = field.labelResourceId();
            String value = field.value(record);
            // Inflated with attachToRoot false, so the layout params come from rootView; the row
            // is added to rootView explicitly at the end of the loop.
            View inflatedView = layoutInflater.inflate(itemLayoutId, rootView, false);
            TextView label = inflatedView.findViewById(R.id.label);
            label.setText(labelId);
            TextView valueView = inflatedView.findViewById(R.id.value);
            valueView.setText(value);

            // Only a tooltip resource id above zero adds the info icon. The text shown is the
            // multiplier tooltip, whatever id the field holds.
            if (field.getTooltip() > 0) {
                ImageView infoSign = inflatedView.findViewById(R.id.infoSign);
                infoSign.setVisibility(View.VISIBLE);
                infoSign.setOnClickListener(src -> showTooltip(infoSign, src));
            }

            rootView.addView(inflatedView);
        }
    }

    public static void showTooltip(ImageView anchorView, View src) {
        String tooltipMsg = ResourceStrings.getString(R.string.ASX_MULTIPLIER_TOOLTIP);
        // The "show more" link is added only when the FAQ client filter accepts a null argument.
        // Otherwise the tooltip is the plain message.
        SpannableString spannable = FaqUtils.clientAmFilter.test(null)
                ? new SpannableString(ResourceStrings.getString(R.string.SHOW_MORE))
                : null;
        if (spannable != null) {
            // The span covers the whole link text, so a tap anywhere on it opens the FAQ entry.
            final AsxTooltipSpan span = new AsxTooltipSpan();
            spannable.setSpan(span, 0, spannable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        BaseUIUtil.showTooltip(anchorView, spannable != null
                ? TextUtils.concat(tooltipMsg, "\n", spannable)
                : tooltipMsg);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * initView starts the section as GONE, so this is false until something makes the section view
     * visible.
     */
    public boolean isVisibleSection() {
        return getSectionView().getVisibility() == View.VISIBLE;
    }

    @Override
    public IntFlags getFlags() {
        return new IntFlags(MarketDataField.ASX_DATA);
    }

    @Override
    public void onUpdate(Object id) {

    }

    @Override public void initView() {
        getSectionView().setVisibility(View.GONE);
        container = getSectionView().findViewById(R.id.container);
    }
}
