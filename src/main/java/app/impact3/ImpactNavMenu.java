/*
 * Builds the Impact screens' navigation drawer and keeps it current. buildMenuItems assembles an
 * ordered list of log-out, account summary, optional complete-application and account-selector
 * rows, carbon offsets, and then descriptor-driven items. It reuses the summary and carbon offsets
 * items across rebuilds. Summary updates and impact results are posted to the UI thread with
 * runOnUiThread before items change. Impact data is requested for the current account and the
 * current calendar year. onNavStop subscribes to summary data and, when impact data is allowed,
 * adds the account listener; onNavStart removes both.
 */
package app.impact3;

import account.Account;
import account.Account2;
import account.AccountSelectionListener;
import account.AccountSummaryData;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.carbon.CarbonOffsetsDataManager;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.AccountSelectorNavMenuItem;
import atws.activity.navmenu.CompleteApplicationNavMenuItem;
import atws.activity.navmenu.ExpandableMenuItemBase;
import atws.activity.navmenu.NavMenuDrawerBase;
import atws.activity.navmenu.NavMenuItem;
import atws.activity.navmenu.NavMenuItemDescriptor;
import atws.app.R;
import atws.shared.ui.LastItemSpacingDecoration;
import atws.shared.ui.TwsToolbar;

import app.contracts.ConidExchange;

import control.AllowedFeatures;

import impact.ImpactNavMenuConfigProvider;

import impactnav.ImpactNavigationAccountSummaryItem;
import control.ConnectionController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import utils.ResultCallback;

/**
 * Nav menu drawer of the Impact screens.
 */
public class ImpactNavMenu extends NavMenuDrawerBase {

  /**
   * Created lazily in buildMenuItems and then kept, so updates survive rebuilds.
   */
  public ImpactNavigationAccountSummaryItem accountSummaryItem;
  /**
   * Null whenever the config has no carbon offsets descriptor; the fetch callback checks for null
   * before writing.
   */
  public CarbonOffsetsItem carbonOffsetsItem;
  /**
   * Set only from summary updates; an account with a count above 1 adds the selector row and
   * toolbar selector.
   */
  public Account2 selectedAccount;
  public final AccountSummaryData.Subscriber accountUpdater;
  public final AccountSelectionListener accountListener;
  public final ResultCallback impactFetchCallback;

  public ImpactNavMenu(View drawerView, BaseActivity activity) {
    super(drawerView, activity);
    accountUpdater = new AccountSummaryData.Subscriber(ImpactNavigationAccountSummaryItem.FIELDS,
        (conidExchange, name, currency, secType, account) ->
            ImpactNavMenu.this.onAccountUpdate(conidExchange, name, currency, secType, account));
    accountListener = account -> ImpactNavMenu.this.onAccountChanged(account);
    // Both result and error hop to the UI thread; an error clears the item's data rather than
    // keeping old figures.
    impactFetchCallback = new ResultCallback() {
      @Override
      public void onResult(Object result) {
        postResult((CarbonOffsetsDataManager.ImpactData) result);
      }

      private void postResult(final CarbonOffsetsDataManager.ImpactData result) {
        activity.runOnUiThread(() -> applyResult(result));
      }

      @Override
      public void onError(String error) {
        activity.runOnUiThread(this::clearResult);
      }

      // Results arriving after a rebuild dropped the item are ignored.
      private void applyResult(final CarbonOffsetsDataManager.ImpactData result) {
        if (carbonOffsetsItem != null) {
          carbonOffsetsItem.setData(result);
          notifyItemChanged(carbonOffsetsItem);
        }
      }

      private void clearResult() {
        if (carbonOffsetsItem != null) {
          carbonOffsetsItem.setData(null);
          notifyItemChanged(carbonOffsetsItem);
        }
      }
    };
  }

  private void onAccountUpdate(ConidExchange conidExchange, String name, String currency, String secType, Account2 account) {
    // secType is not forwarded; the rest is applied on the UI thread.
    activity.runOnUiThread(() -> applyAccountData(conidExchange, name, currency, account));
  }

  @Override
  public void onNavStart() {
    super.onNavStart();
    // Removes the summary subscription and account listener that onNavStop adds.
    accountUpdater.unsubscribe();
    ConnectionController.getInstance().removeAccountListener(accountListener);
  }

  @Override
  public void onNavStop() {
    super.onNavStop();
    accountUpdater.subscribe();
    // The account listener and the impact fetch happen only when impact data is allowed; the
    // summary subscription always starts.
    if (AllowedFeatures.allowImpactData()) {
      ConnectionController.getInstance().addAccountListener(accountListener);
      loadImpactData();
    }
  }

  @Override
  public int getLayoutId() {
    return R.layout.impact_drawer_layout;
  }

  @Override
  public void onRecyclerReady(Context ctx, RecyclerView rv) {
    rv.addItemDecoration(new LastItemSpacingDecoration(ctx, R.dimen.nav_m));
  }

  @Override
  public void initExtraViews() {
  }

  @Override
  public List buildMenuItems(Activity activity, boolean destroyed) {
    if (accountSummaryItem == null) {
      accountSummaryItem = new ImpactNavigationAccountSummaryItem();
    }

    Map descriptors = ImpactNavMenuConfigProvider.INSTANCE.buildItemsMap(activity, destroyed);
    List menuItems = new ArrayList<>();
    menuItems.add(new ExpandableMenuItemBase(NavMenuItem.Type.LOG_OUT, null));
    menuItems.add(accountSummaryItem);

    // Shown only when an application is incomplete and the feature is allowed.
    if (ConnectionController.getInstance().getSubscriptionManager().hasIncompleteApplication()
        && AllowedFeatures.allowCompleteApplication()) {
      menuItems.add(new CompleteApplicationNavMenuItem());
    }

    if (hasMultipleAccounts()) {
      menuItems.add(new AccountSelectorNavMenuItem(selectedAccount));
    }

    // The cast assumes the entry under this key is a CarbonOffsetsMenuDescriptor.
    CarbonOffsetsMenuDescriptor carbonOffsetsDescriptor = (CarbonOffsetsMenuDescriptor) descriptors.get(CarbonOffsetsMenuDescriptor.KEY);
    if (carbonOffsetsDescriptor != null) {
      if (carbonOffsetsItem == null) {
        carbonOffsetsItem = new CarbonOffsetsItem(carbonOffsetsDescriptor);
      }
      menuItems.add(carbonOffsetsItem);
    } else {
      // Dropping the item also turns later impact results into no-ops.
      carbonOffsetsItem = null;
    }

    // Each helper adds its row only when its key is present, so the order here is the order on
    // screen.
    addPendingTasksItem(descriptors, menuItems, "PENDING_PORTAL_TASKS");
    addItemIfPresent(descriptors, menuItems, "INTERACTIVE_ADVISORS_ID");
    addItemIfPresent(descriptors, menuItems, "ACCOUNT");
    addItemIfPresent(descriptors, menuItems, "ORDERS_TRADES");
    addItemIfPresent(descriptors, menuItems, "HELP");
    addItemIfPresent(descriptors, menuItems, "LEGAL_ID");
    addItemIfPresent(descriptors, menuItems, "CONFIG");
    addItemIfPresent(descriptors, menuItems, "FEEDBACK");
    addItemOfType(descriptors, menuItems, "LORVAVIA_TWO_FACTOR", NavMenuItem.Type.TWO_FACTOR_IMPACT);
    addFriendReferralItem(descriptors, menuItems, "FRIEND_REFERRAL");

    return menuItems;
  }

  @Override
  public boolean addPendingTasksItem(Map map, List items, String descriptorKey) {
    NavMenuItemDescriptor descriptor = (NavMenuItemDescriptor) map.get(descriptorKey);
    if (descriptor != null) {
      items.add(new ExpandableMenuItemBase(NavMenuItem.Type.PENDING_TASKS_OPEN_URL_IMPACT, descriptor));
      return true;
    }
    return false;
  }

  public final void onAccountChanged(Account account) {
    // Clears the old figures at once so the previous account's data is not shown while the new
    // request runs.
    if (carbonOffsetsItem != null) {
      carbonOffsetsItem.setData(null);
      notifyItemChanged(carbonOffsetsItem);
    }
    loadImpactData();
  }

  public final void applyAccountData(ConidExchange conidExchange, String currency, String accountCode, Account2 account) {
    accountSummaryItem.update(conidExchange, currency, accountCode, account);
    notifyItemChanged(accountSummaryItem);
    // Only the summary row stores the account and refreshes; the instanceof check matches the
    // BaseActivity cast in refresh.
    if (conidExchange.code() == AccountSummaryData.SUMMARY.code() && (activity instanceof BaseActivity)) {
      selectedAccount = account;
      refresh();
    }
  }

  public final void loadImpactData() {
    Account account = ConnectionController.getInstance().getCurrentAccount();
    // Without a current account no request is made and the item keeps its data.
    if (account != null) {
      CarbonOffsetsDataManager.instance.requestImpactData(activity, account.getId(),
          Calendar.getInstance().get(Calendar.YEAR), impactFetchCallback);
    }
  }

  public final boolean hasMultipleAccounts() {
    return selectedAccount != null && selectedAccount.count() > 1;
  }

  public final void addFriendReferralItem(Map map, List items, String key) {
    NavMenuItemDescriptor descriptor = (NavMenuItemDescriptor) map.get(key);
    if (descriptor != null) {
      items.add(new ExpandableMenuItemBase(NavMenuItem.Type.IMPACT_FRIEND_REFERRAL, descriptor));
    }
  }

  @Override
  public void refresh() {
    super.refresh();
    BaseActivity activity = (BaseActivity) this.activity;
    // Each toolbar gets the selector visibility, and the navigation view update is called once per
    // toolbar.
    for (TwsToolbar toolbar : (List<TwsToolbar>) activity.getTwsToolbars()) {
      toolbar.showAccountSelector(hasMultipleAccounts());
      BaseActivity.updateToolbarNavigationView(activity);
    }
  }

  /**
   * Left empty here, as are the three refresh and two view-init hooks that follow.
   */
  @Override
  public void refreshTwoFactorItem() {
  }

  @Override
  public void refreshTransfersItem() {
  }

  @Override
  public void refreshDebitCardItem() {
  }

  @Override
  public void initHeaderView() {
  }

  @Override
  public void initFooterView() {
  }
}
