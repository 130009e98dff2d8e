package app.combo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import app.contracts.SecType;
import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.util.SelectContractIntents;

/**
 * Helpers of the option chain screens: the search that opens a chain, and the in-the-money
 * shading of the chain's cells.
 */
public final class OptionChainHelper {

    private OptionChainHelper() {
    }

    /** The contract search that opens the option chain of the contract picked (stocks, indices, futures). */
    public static Intent createDefaultIntent(Activity activity) {
        return SelectContractIntents.newRedirectIntent(activity,
                new String[]{SecType.STOCK.toString(), SecType.INDEX.toString(), SecType.FUTURES.toString()}, null, null,
                RedirectTarget.OPTIONS);
    }

    /** The same search, under the given title. */
    public static Intent createIntent(Activity activity, String title) {
        return createDefaultIntent(activity).putExtra("atws.selectcontract.title", title);
    }

    /**
     * A call is in the money below the underlying's price, a put above it. Cells of such sides
     * get the in-the-money colour of the theme, the others none.
     */
    public static void setRowBackground(OptionChainRow row, boolean isCall, View view, IndexMapper colors) {
        view.setBackgroundColor(isInTheMoney(row, isCall) ? colors.map(R.attr.in_the_money) : Color.TRANSPARENT);
    }

    static boolean isInTheMoney(OptionChainRow row, boolean isCall) {
        double strike = OptionChainPage.parseStrike(row.getStrike());
        double underlying = OptionChainPage.parseStrike(row.getUnderlying(isCall));
        if (Double.isNaN(strike) || Double.isNaN(underlying)) {
            return false;
        }
        return isCall ? strike < underlying : strike > underlying;
    }
}
