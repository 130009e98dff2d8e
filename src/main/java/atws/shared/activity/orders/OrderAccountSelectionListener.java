/*
 * Adapts the order account field to the AccountSelectionListener interface that the allocation
 * dialogs use. An account picked in a dialog is applied through the AccountSelectionItem only when
 * the drop-down adapter already holds it; otherwise the pick is logged. The selected account and
 * the enabled state come from DefaultTradeAccountManager, resolved against the order entry host's
 * account name. When no manager instance exists, both fall back to the interface defaults.
 */
package atws.shared.activity.orders;

import account.Account;

import atws.shared.account.AccountSelectionListener;
import atws.shared.app.DefaultTradeAccountManager;

import java.util.List;

import utils.Logger2;
import utils.OptionalValue;

public class OrderAccountSelectionListener implements AccountSelectionListener {

    private final AccountSelectionItem item;

    public OrderAccountSelectionListener(AccountSelectionItem item) {
        this.item = item;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void selectAccount(Account account) {
        // Rejects null and accounts absent from the spinner model; ArrayAdapter.getPosition
        // returns a negative index for items it does not hold.
        if (account != null && item.getAdapter().getPosition(account) >= 0) {
            item.selectAccount(account);
        } else {
            Logger2.error(String.format("OrderParamItemAccount: failed to select %s sine not found in spinner model ", account));
        }
    }

    public final DefaultTradeAccountManager.AccountSelection selectionFor(DefaultTradeAccountManager manager) {
        // The host's account name may be null and is passed wrapped with ofNullable; the manager
        // decides which selection it maps to.
        return manager.resolveSelection(OptionalValue.ofNullable(item.owner.orderEntryData.getOrderEntryHost().getAccountName()));
    }

    public final OptionalValue<DefaultTradeAccountManager.AccountSelection> currentSelection() {
        // Empty when DefaultTradeAccountManager has no instance, which sends getSelectedAccount
        // and isEnabled to the interface defaults.
        return DefaultTradeAccountManager.getInstance().map(this::selectionFor);
    }

    @Override
    public Account getSelectedAccount() {
        return currentSelection().map(DefaultTradeAccountManager.AccountSelection::getAccount).orElse(AccountSelectionListener.super.getSelectedAccount());
    }

    @Override
    public List<String> getAccountNames() {
        return OrderEntryUtils.getAccountDisplayNames(item.owner.getOrderRules2());
    }

    @Override
    public boolean isEnabled() {
        // Enabled exactly when the resolved selection is primary; the default-account adapter uses
        // this as its defaultAllowed flag.
        return currentSelection().map(DefaultTradeAccountManager.AccountSelection::isPrimary).orElse(AccountSelectionListener.super.isEnabled());
    }
}
