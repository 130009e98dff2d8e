/*
 * Links menu whose fixed entries are the deposit check, deposit history and direct-debit keys;
 * built as trading-only, it is selectable only while ConnectionClient reports a connection.
 */
package atws.activity.navmenu;

import app.bridge.ConnectionClient;

public final class DepositsNavMenu extends NavMenuLinksLogic {
    public final boolean tradingOnly;

    public DepositsNavMenu(boolean tradingOnly) {
        this.tradingOnly = tradingOnly;
        getFixedItems().add("DEPOSIT_CHECK");
        getFixedItems().add("DEPOSIT_HISTORY");
        getFixedItems().add("DIRECT_DEBITS");
    }

    @Override
    public boolean isSelectable() {
        return !tradingOnly || ConnectionClient.getInstance2().isConnected();
    }
}
