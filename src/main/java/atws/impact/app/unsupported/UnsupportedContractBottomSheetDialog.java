/*
 * Shows a bottom sheet telling the user that a contract cannot be traded here. The public
 * showDialog methods take a quote Record or a portfolio PositionRecord and reduce it to one of two
 * arguments: a ContractSelectedParcelable, or a trading-class string for tagged positions. A
 * static flag blocks further show requests until onDismiss clears it. onCreateViewGuarded reads
 * the arguments into fields before the base class inflates the layout, so title, subTitle and
 * message, which the base calls from onViewCreated, already see the contract or the symbol.
 */
package atws.impact.app.unsupported;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import atws.app.R;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import app.contract.select.ContractSelectedParcelable;

import control.AllowedFeatures;
import control.Record;

import contracts.QuotePersistentItem;

import portfolio.PositionRecord;

import app.contracts.ConidExchange;
import app.contracts.SecType;
import app.contracts.SymbolInfo;

import app.resources2.ResourceStrings;

import text.StringUtils;

/**
 * Implementation of ImpactBaseUnsupportedBottomSheetDialog class
 * for IMPACT inability to trade contract dialog.
 */
public class UnsupportedContractBottomSheetDialog extends ImpactBaseUnsupportedBottomSheetDialog {

    public static final String TAG = "UNSUPPORTED_CONTRACT_DIALOG";
    // prevents opening a second dialog while one is already requested
    private static boolean s_dialogOpen = false;
    /**
     * At least one of this and m_cashSymbol is set from the arguments in onCreateViewGuarded;
     * before that both are null.
     */
    private ContractSelectedParcelable m_contract;
    private String m_cashSymbol;
    /**
     * Caches the built title; title() rebuilds it only while it is empty.
     */
    private String m_title;

    /**
     * Copies the record's symbol fields into a QuotePersistentItem, so this path hands the dialog the
     * same parcelable type as the position path.
     */
    public static void showDialog(FragmentActivity activity, Record rec) {
        QuotePersistentItem.Builder symbolBuilder = new QuotePersistentItem.Builder(new ConidExchange(rec.conidExchange()))
                .withUnderlying(rec.underlying())
                .withExchange(rec.exchange())
                .withSecType(rec.secType())
                .withDisplayText(rec.displaySymbol().text())
                .withDescriptions(rec.description1(), rec.description2(), rec.description3(), rec.description4())
                .withCustomName(rec.getCustomName())
                .withExtra(rec.extra())
                .withFlagged(rec.flagged());
        ContractSelectedParcelable contract = new ContractSelectedParcelable(symbolBuilder.build());
        showDialog(activity, contract);
    }

    public static void showDialog(FragmentActivity activity, PositionRecord position) {
        // A position with any of these three tags is passed on as its trading class string, which
        // the dialog then treats as a cash symbol: the subtitle becomes the cash label and the
        // title is the string itself.
        if (position.hasTagC() ||
                position.hasTagB() ||
                position.hasTagD()) {
            showDialog(activity, position.getTradingClass());
        } else {
            showDialog(activity, ContractSelectedParcelable.fromPosition(position));
        }
    }

    private static void showDialog(FragmentActivity activity, ContractSelectedParcelable contract) {
        // The flag is static, so one pending dialog blocks requests from every activity; it is set
        // before show and only onDismiss resets it.
        if (s_dialogOpen) return;
        s_dialogOpen = true;
        UnsupportedContractBottomSheetDialog dialog = new UnsupportedContractBottomSheetDialog();
        Bundle args = new Bundle();
        args.putParcelable("atws.contractdetails.data", contract);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    private static void showDialog(FragmentActivity activity, String tradingClass) {
        if (s_dialogOpen) return;
        s_dialogOpen = true;
        UnsupportedContractBottomSheetDialog dialog = new UnsupportedContractBottomSheetDialog();
        Bundle args = new Bundle();
        // Read back in onCreateViewGuarded into m_cashSymbol.
        args.putString("atws.activity.symbol", tradingClass);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    private boolean isIndexContract() {
        // An index contract gets its own message text instead of the generic one built from the
        // title.
        return m_contract != null && SecType.fromCode(m_contract.getCode()) == SecType.INDEX;
    }

    public static IntFlags requiredMktData() {
        return new IntFlags(MarketDataField.FIELD_18,
                MarketDataField.FIELD_14,
                MarketDataField.FIELD_15,
                MarketDataField.FIELD_16,
                MarketDataField.FIELD_51);
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_not_supported_contract;
    }

    @Override
    public String message() {
        // Order decides the text: the special mode wins first, then the index check, and only
        // other contracts get the generic message formatted with title(), which may be null for a
        // dialog without contract or symbol.
        if (AllowedFeatures.isHsbcMode()) {
            return ResourceStrings.getStringReplacing(R.string.HSBC_CONTRACT_NOT_ELIGIBLE_FOR_TRADE, "${mobileTws}");
        }
        if (isIndexContract()) {
            return ResourceStrings.getString(R.string.IMPACT_INDEX_NOT_ELIGIBLE_FOR_TRADE);
        }
        return ResourceStrings.getFormattedString(R.string.IMPACT_CONTRACT_NOT_ELIGIBLE_FOR_TRADE, title());
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A dialog created without one of the showDialog helpers has no arguments and fails here,
        // at view creation.
        if (args == null) {
            throw new IllegalStateException("UnsupportedContractBottomSheetDialog should have arguments!");
        }
        m_contract = ContractSelectedParcelable.fromBundle(args);
        m_cashSymbol = args.getString("atws.activity.symbol");
        // Both arguments absent is an error; when both are present the contract wins, since title
        // and subTitle check m_contract first.
        if (m_contract == null && StringUtils.isEmpty(m_cashSymbol)) {
            throw new IllegalStateException("UnsupportedContractBottomSheetDialog should have one of mandatory arguments: atws.contractdetails.data or atws.activity.symbol");
        }
        return super.onCreateViewGuarded(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the flag after the dismissal lets the next showDialog call open a new dialog.
        s_dialogOpen = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button is optional in the layout; its click opens the parent app or store and then
        // dismisses, which also resets the open flag through onDismiss.
        Button button = (Button) view.findViewById(R.id.openATWS);
        if (button != null) {
            button.setText(openATWSText());
            button.setVisibility(hasParentATWSPackage() ? View.VISIBLE : View.GONE);
            button.setOnClickListener(v -> {
                openATWSorGooglePlay(getActivity());
                dismiss();
            });
        }
    }

    @Override
    public String subTitle() {
        // A combo (BAG) contract gets the combo label and any other type its resolved name; a cash
        // symbol gets the cash label; with neither, null is returned and the base leaves the
        // subtitle view unchanged.
        if (m_contract != null) {
            SecType secType = SecType.fromCode(m_contract.persistentSymbol().secType());
            return (secType != SecType.BAG) ? secType.resolveName() : ResourceStrings.getString(R.string.IMPACT_COMBO_CONTRACT);
        } else if (StringUtils.isNotEmpty(m_cashSymbol)) {
            return ResourceStrings.getString(R.string.PORTFOLIO_CASH_ROW_CASH);
        }
        return null;
    }

    @Override
    public String title() {
        // Lazily built; for example a contract whose built text is empty is rebuilt on every call,
        // and with neither contract nor symbol null is returned.
        if (StringUtils.isEmpty(m_title)) {
            if (m_contract != null) {
                // building description
                m_title = SymbolInfo.buildDisplayTextWithoutSuffix(m_contract.persistentSymbol().underlying(),
                        m_contract.persistentSymbol().secType(), m_contract.persistentSymbol().expiry(),
                        m_contract.persistentSymbol().strike(), m_contract.persistentSymbol().right(),
                        m_contract.persistentSymbol().multiplier(), m_contract.persistentSymbol().tradingClass()).toString();
            } else if (StringUtils.isNotEmpty(m_cashSymbol)) {
                m_title = m_cashSymbol;
            }
        }
        return m_title;
    }

}
