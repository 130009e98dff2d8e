/*
 * Shows company-level search results as cards in a list whose spacer and footer rows come from
 * QueryContractBaseAdapter, which calls createItemViewHolder and bindItemViewHolder for the rows
 * between them. Each CompanyCardHolder shows a ContractGroup's company and symbol text, colouring
 * matches of the adapter's shared highlightPattern with its span, and sets a status label from the
 * business name. Tapping a card does one of two things. It hands the first contract of the group's
 * option chain straight to the activity, or, when there is none, it starts a new name search for
 * the group's market name.
 */
package atws.activity.selectcontract;

import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.contracts.ContractGroup;
import app.contracts.OptionChain;
import app.root.UiHelper;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import contract.ContractData;
import contract.ContractMessage;
import contract.ContractSelector;

import java.util.regex.Pattern;

import utils.Logger2;

public class CompanySearchAdapter extends QueryContractBaseAdapter {

    /**
     * Shared by every holder and read only when a row is bound, so a pattern set through
     * setHighlightPattern reaches only rows bound afterwards. A null pattern is passed on to
     * UiHelper.highlightMatch as it is.
     */
    public Pattern highlightPattern;

    public class CompanyCardHolder extends RecyclerView.ViewHolder {
        
        public final TextView companyView;
        /**
         * One span per holder, coloured with the theme's primary text colour resolved from this
         * card's view, and reused on every bind of the holder.
         */
        public final ForegroundColorSpan highlightSpan;
        public final TextView symbolView;
        public final TextView extPosView;
        
        /**
         * Set by bind and read by the click handler, so a tap acts on the group this recycled
         * holder currently shows.
         */
        public ContractGroup item;

        public CompanyCardHolder(View view) {
            super(view);
            symbolView = view.findViewById(R.id.symbol);
            companyView = view.findViewById(R.id.company);
            extPosView = view.findViewById(R.id.ext_pos_holder);
            BaseUIUtil.setContentDescriptionRes(companyView, R.id.company, "COMPANY");
            int color = BaseUIUtil.getColorFromView(view, R.attr.primary_text);
            highlightSpan = new ForegroundColorSpan(color);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectContract();
                }
            });
        }

        public void bind(ContractGroup item, Pattern highlightPattern) {
            this.item = item;
            String company = item.getCompanyTag();
            // Falls back to the alternate name only when the company tag is null; an empty tag is
            // kept, and if both are null, null is handed to highlightMatch.
            if (company == null) {
                String alternateCompanyName = item.getAlternateName();
                if (alternateCompanyName != null) {
                    company = alternateCompanyName;
                }
            }

            UiHelper.highlightMatch(companyView, company, highlightPattern, highlightSpan);

            String symbol = item.getSymbol();
            // The highlighted text is the bidi-wrapped symbol, while the content description set
            // next uses the unwrapped symbol.
            UiHelper.highlightMatch(symbolView, BaseUIUtil.wrapBidi(symbol).toString(), highlightPattern, highlightSpan);
            BaseUIUtil.setContentDescriptionByMode(symbolView, symbol, "SYMBOL");
            BaseUIUtil.setStatusLabel(extPosView, item.getBusinessName());
        }

        private void selectContract() {
            BaseQueryContractActivity activity = getActivity();
            ContractData single = null;
            OptionChain optionChain = item.getChain();
            // A direct selection needs a chain and a non-null first contract. When the chain is
            // null, Logger2.isEmpty reports its list empty, or the first element is null, the tap
            // instead runs a traditional name search for the group's market name.
            if (optionChain != null && !Logger2.isEmpty(optionChain.getContracts())) {
                single = (ContractData) optionChain.getContracts().get(0);
            }
            if (single != null) {
                activity.sectionSelected(optionChain, single, ContractSelector.QuickAddToWatchlist.ADD);
            } else {
                activity.query(item.getMarketName(), ContractMessage.SearchBy.NAME, null, ContractMessage.SearchType.TRADITIONAL);
            }
        }
    }

    public CompanySearchAdapter(BaseQueryContractActivity activity) {
        super(activity);
    }

    /**
     * The position arrives already shifted by the base adapter, so it indexes getItems() directly:
     * adapter position 1 binds item 0.
     */
    @Override
    public void bindItemViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CompanyCardHolder) holder).bind(
                (ContractGroup) getItems().get(position),
                highlightPattern
        );
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = getInflater().inflate(R.layout.query_contract_company_card, parent, false);
        return new CompanyCardHolder(view);
    }

    public void setHighlightPattern(Pattern highlightPattern) {
        this.highlightPattern = highlightPattern;
    }

}
