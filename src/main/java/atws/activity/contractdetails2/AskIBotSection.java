/*
 * Builds a contract-details section with a label naming the contract and a button that opens the
 * bot. The section's id and title come from the ASK_IBOT settings entry. initView binds the label,
 * so setLabelText has no effect until initView has run.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.util.OrderHelper;

import app.bot.BotLauncher;
import app.contracts.SymbolInfo;
import app.resources2.ResourceStrings;
import text.StringUtils;

public class AskIBotSection extends BaseCdSectionWrapper {

    public static final AppSettings SECTION_CONFIG = AppSettings.ASK_IBOT;
    public TextView iBotLabel;

    public AskIBotSection(ContractDetailsHost host, ViewGroup view, SymbolInfo symbolInfo) {
        super(
                SECTION_CONFIG.getId(),
                view,
                host,
                symbolInfo,
                R.layout.ask_ibot_layout,
                SECTION_CONFIG.titleResId()
        );
    }

    public void setLabelText(final CharSequence newValue) {
        // Does nothing until initView has bound iBotLabel. newValue must not be null, because
        // toString is called on it before the check.
        if (iBotLabel != null && !StringUtils.contentEquals(iBotLabel.getText(), newValue.toString())) {
            iBotLabel.setText(String.format(ResourceStrings.getString(R.string.GET_MORE_INFO_FROM_IBOT), newValue));
        }
    }

    @Override
    public void onUpdate(Object id) {

    }

    @Override public void initView() {
        // The row title is hidden, so only the label, the options text and the link are shown.
        getSectionView().findViewById(R.id.iBotRowTitle).setVisibility(View.GONE);
        iBotLabel = getSectionView().findViewById(R.id.iBotRowLabel);
        // The label gets the helper's description of this section's symbol, inserted into the
        // resource sentence.
        setLabelText(OrderHelper.formatDescription(getSymbolInfo()));
        TextView botOptions = getSectionView().findViewById(R.id.iBotAdvOptions);
        botOptions.setText(R.string.MORE_MKT_DATA_ON_IBOT);
        botOptions.setLines(4);
        Button askIBotLink = getSectionView().findViewById(R.id.askIBotLink);
        askIBotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View src) {
                // Opens the bot from the host activity with the tag "QuoteDetails" and the host's
                // current record. The last argument is passed as null.
                BotLauncher.openBot(getHost().activity(), "QuoteDetails", getHost().record(), null);
            }
        });
    }

}
