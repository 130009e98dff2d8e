/*
 * Builds intents for the contract search activity. Every factory starts from createBaseIntent and
 * adds string-keyed extras that the search activity reads. The redirect, order-edit and derivative
 * variants add a RedirectTarget by its name(), so the target must not be null.
 */
package atws.shared.util;

import android.content.Context;
import android.content.Intent;

import atws.impact.search.scanner.ScannerType;
import atws.shared.selectcontract.RedirectTarget;

import java.io.Serializable;

import app.contracts.SecType;

import app.navigation.NavigationHub;

/**
 * Builds intents that launch the contract search activity.
 */
public abstract class SearchLauncher {

    /**
     * The returnToParent flag is always set, the transparent flag follows the search argument, and
     * the title is empty. A query extra is added only when non-null.
     */
    public static Intent newSelectContractIntent(Context context, boolean search, String[] secTypeFilter, String contractQuery) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("atws.form.selectcontract.returnToParent", true);
        intent.putExtra("atws.activity.transparent", search);
        intent.putExtra("atws.form.selectcontract.secTypeFilter", secTypeFilter);
        intent.putExtra("atws.selectcontract.title", "");
        if (contractQuery != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", contractQuery);
        }
        return intent;
    }

    /**
     * Same as the inline search intent with a null custom title.
     */
    public static Intent newSecTypeFilterIntent(Context context, String[] secTypeFilter, String[] secTypeFilterSecondary, String companySearchSecTypes) {
        return newInlineSearchIntent(context, secTypeFilter, secTypeFilterSecondary, companySearchSecTypes, null);
    }

    public static Intent newInlineSearchIntent(Context context, String[] secTypeFilter, String[] secTypeFilterSecondary, String companySearchSecTypes, String customTitle) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("atws.form.selectcontract.secTypeFilter", secTypeFilter);
        intent.putExtra("atws.form.selectcontract.secTypeFilterSecondary", secTypeFilterSecondary);
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", companySearchSecTypes);
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        intent.putExtra("atws.selectcontract.title", customTitle);
        return intent;
    }

    /**
     * Adds the redirect target on top of the inline search extras from newSecTypeFilterIntent.
     */
    public static Intent newRedirectIntent(Context context, String[] secTypeFilter, String[] secTypeFilterSecondary, String companySearchSecTypes, RedirectTarget target) {
        Intent intent = newSecTypeFilterIntent(context, secTypeFilter, secTypeFilterSecondary, companySearchSecTypes);
        intent.putExtra("atws.selectcontract.redirect_target", target.name());
        return intent;
    }

    /**
     * Unlike the inline variants, it sets no secondary filter or inline-mode flag.
     */
    public static Intent newCompanySearchIntent(Context context, String[] secTypeFilter, String companySearchSecTypes, RedirectTarget target) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("atws.selectcontract.redirect_target", target.name());
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", companySearchSecTypes);
        intent.putExtra("atws.form.selectcontract.secTypeFilter", secTypeFilter);
        return intent;
    }

    /**
     * The scanner type travels as an enum ordinal, so the receiver must decode it with the same
     * enum order.
     */
    public static Intent newScannerIntent(Context context) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("atws.selectcontract.scanner_type", ScannerType.STOCKS.ordinal());
        return intent;
    }

    public static Intent newLocalSearchIntent(Context context, String query, Serializable mode) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("atws.selectcontract.local_search_text", query);
        intent.putExtra("atws.selectcontract.local_search_mode", mode);
        return intent;
    }

    public static Intent newDerivativeIntent(Context context, RedirectTarget target, SecType requiredSecType) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("atws.selectcontract.required_derivative_sec_type", requiredSecType.getCode());
        intent.putExtra("atws.selectcontract.redirect_target", target.name());
        return intent;
    }

    /**
     * Builds on the company search intent with the index and bag types as the filter, the tertiary
     * types joined as company search types and ORDER_EDIT as the target. The side is stored only
     * for 'B' or 'S'; any other char is dropped.
     */
    public static Intent newOrderEditIntent(Context context, char orderSide, String query, boolean inline) {
        Intent intent = newCompanySearchIntent(context, new String[] { SecType.INDEX.toString(), SecType.BAG.toString() }, SecType.joinTypes(SecType.getTertiaryTypes()), RedirectTarget.ORDER_EDIT);
        if (query != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", query);
        }
        if (orderSide == 'B' || orderSide == 'S') {
            intent.putExtra("atws.act.contractdetails.orderSide", orderSide);
        }
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", inline);
        return intent;
    }

    public static Intent createBaseIntent(Context context) {
        return new Intent(context, NavigationHub.getLaunchIntents().getSearchActivity());
    }
}
