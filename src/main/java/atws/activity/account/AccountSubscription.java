/*
 * Keeps an account screen's subscription and, while subscribed, walks the tree of sub-accounts and
 * sub-models under the current account by firing one allocation data request per account. Each
 * pending request sits in one of two maps keyed by account. A finished request spawns requests for
 * its children before removing itself, and once both maps are empty the bound fragment's
 * sub-allocation chooser is refreshed. Account changes reported by the controller restart the
 * walk, and picks in the fragment's chooser update the controller's previous account,
 * resubscribing when one was already set.
 */
package atws.activity.account;

import account.Account;
import account.AccountSelectionListener;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;

import allocation.SubAllocationKey;

import android.app.Activity;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;

import app.bridge.SubscriptionKeys;

import control.ConnectionController;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import loader.ActionsLoader;

import text.StringUtils;

import utils.DelimitedVector;
import utils.Logger2;
import utils.ObjectFilter;

/**
 * Account activity subscription object. 
 */
public class AccountSubscription extends BaseSubscription {

  /**
   * Names cached per sub-allocation key. setSubAllocationName writes them under the view's current
   * key, and indexOfSubAllocation reads them back to find an entry in the allocation config.
   */
  public HashMap subAllocationNames = new HashMap();

  /**
   * Pending requests by account. An entry is added when a request is built and removed when it
   * runs or reports failure; both maps being empty means the whole tree has loaded.
   */
  public final Map subAccountRequests = new HashMap();
  public final Map subModelRequests = new HashMap();

  /**
   * Registered on the controller only between onSubscribe and onUnsubscribe. A new account
   * restarts the request walk and refreshes the chooser at once, before any new data has arrived.
   */
  public final AccountSelectionListener accountSelectedListener = new AccountSelectionListener() {
    @Override
    public void accountSelected(Account a) {
      loadSubAllocations(a);
      onSubAllocationsChanged(AccountSubscription.this);
    }
  };

  /**
   * Given to the fragment in bindFragment, so picks in its sub-allocation chooser go through
   * selectAccount.
   */
  public final AccountSelectionListener selectAccountListener = new AccountSelectionListener() {
    @Override
    public void accountSelected(Account a) {
      selectAccount(a);
    }
  };
  
  public ActionsLoader m_view;
  public SubAllocationKey m_selectedKey;

  public ActionsLoader getView() {
    return m_view;
  }

  /**
   * Allocation request used to load data for sub-accounts
   */
  public class SubAccountSubscription extends SubAllocationRequest {
    public SubAccountSubscription(Account a) {
      super(a);
    }
    @Override
    public void loadChildren() {
      // Each sub-account gets a sub-model request and its own sub-account request, so the walk
      // reaches the whole tree. The containsKey checks stop a second request for an account whose
      // request is still pending.
      List<Account> subAccountCache = getController().getAllocationDataHolder().getSubAccounts(m_account);
      for (Account subAccount : subAccountCache) {
        // load information for subModels
        if (!getSubModelRequests().containsKey(subAccount)) {
          new SubModelSubscription(subAccount);
        }
        // sub-accounts will spawn their own subscriptions
        if (!getSubAccountRequests().containsKey(subAccount)) {
          new SubAccountSubscription(subAccount);
        }
      }
    }

    
    @Override
    public Map getRequestMap() {
      return getSubAccountRequests();
    }


    @Override
    public AllocationDataRequestManager.RequestType getRequestType() {
      return AllocationDataRequestManager.RequestType.SUB_ACCOUNTS;
    }
  }

  /**
   * Allocation request used to load data for sub-models
   */
  public class SubModelSubscription extends SubAllocationRequest {
    public SubModelSubscription(Account a) {
      super(a);
    }
    /**
     * Sub-models have no children to fetch, so the walk stops at them.
     */
    @Override
    public void loadChildren() {
    }
    
    @Override
    public Map getRequestMap() {
      return getSubModelRequests();
    }

    @Override
    public AllocationDataRequestManager.RequestType getRequestType() {
      return AllocationDataRequestManager.RequestType.SUB_MODELS;
    }
  }
  
  /**
   * A child request will load data for child accounts/models and then spawn
   * others appropriately in loadChildren().
   */
  public abstract class SubAllocationRequest implements Runnable {
    
    public final Account m_account;
    
    /**
     * Building a request is enough to start it. It enters its map first and is sent afterwards, so
     * the failure callback's removal finds the entry.
     */
    public SubAllocationRequest(Account a) {
      m_account = a;
      getRequestMap().put(m_account, this);
      sendRequest();
    }
    
    /**
     * Only detaches the request from the request manager; the caller must clear the map entry
     * itself.
     */
    public static void cancelRequest(SubAllocationRequest request) {
      request.unregisterRequest();
    }
    
    public void sendRequest() {
      if (m_account == null) {
        Logger2.err(".AccountSubscription.requestSubAllocations failed since Account is null.");
      } else {
        // The request passes itself as the Runnable. The callback forgets the account when success
        // is false, so a failed request no longer blocks the both-maps-empty check.
        getController().getAllocationDataHolder().getRequestManager().request(getRequestType(), m_account, this,
            new AllocationDataRequestManager.RequestCallback() {
          @Override
          public void onComplete(boolean success) {
            if (!success) {
              getRequestMap().remove(m_account);
            }
          }
        });
      }
    }
    

    /**
     * When loadChildren is called, we know we have loaded everything we need
     * for this request.
     */
    public abstract void loadChildren();

    public abstract AllocationDataRequestManager.RequestType getRequestType();

    public abstract Map getRequestMap();
    
    public final void unregisterRequest() {
      getController().getAllocationDataHolder().getRequestManager().removeRequest(this);
    }
    
    @Override
    public void run() {
      // Children are spawned before this entry is removed, so the maps never empty out, and the
      // chooser is not refreshed, while deeper requests are pending. The refresh fires only when
      // the last request of the tree finishes.
      loadChildren();
      getRequestMap().remove(m_account);
      unregisterRequest();
      if (getSubAccountRequests().isEmpty() && getSubModelRequests().isEmpty()) {
        onSubAllocationsChanged(AccountSubscription.this);
      }
    }
   
    @Override
    public String toString() {
      return "AccountSubscription.requestSubAllocations-" + m_account;
    }
  }

  /**
   * Returns the cached allocation name for the given key.
   */
  public String getSubAllocationName(SubAllocationKey key) {
    return (String) subAllocationNames.get(key);
  }
  
  public AccountSubscription(BaseSubscription.SubscriptionKey key, ActionsLoader activity) {
    super(key);
    m_view = activity;
    SubscriptionKeys.register(this);
  }
  
  @Override
  public void onSubscribe() {
    // The key is read from the view before it subscribes, and then the walk starts for the
    // controller's current account.
    m_selectedKey = m_view.getSelectedKey();
    m_view.subscribe();
    ConnectionController controller = getController();
    controller.addAccountListener(accountSelectedListener);
    loadSubAllocations(controller.getCurrentAccount());
  }

  @Override
  public void onUnsubscribe() {
    // Undoes onSubscribe: the view stops, account changes are no longer followed, and pending
    // requests are cancelled.
    m_view.unsubscribe();
    getController().removeAccountListener(accountSelectedListener);
    clearSubAllocations();
  }

  
  private void selectAccount(Account a) {
    ConnectionController controller = getController();
    Account previousAccount = controller.getPreviousAccount();
    // Only a change is acted on, and the first selection is merely recorded. Example: previous
    // null, pick A stores A with no resubscribe; then picking B stores B and resubscribes.
    if (!StringUtils.areEqual(a, previousAccount)) {
      controller.setPreviousAccount(a);
      if (previousAccount != null) {
        resubscribe();
      }
    }
  }

  public void loadSubAllocations(Account a) {
    // Does nothing without an account or with allocation disabled. Pending requests are dropped
    // before the two root requests start, and a MODEL account starts none, which leaves the maps
    // empty.
    if (a != null && getController().getSubscriptionManager().isAllocationEnabled()) {
      clearSubAllocations();
      // load sub accounts and sub models unless the account is a model
      if (!a.getAllocationType().equals(AllocationDetailsHolder.AllocationType.MODEL)) {
        new SubAccountSubscription(a);
        new SubModelSubscription(a);
      }
    }
  }

  /**
   * Cancels and forgets all pending sub-account and sub-model requests.
   */
  public final void clearSubAllocations() {
    if (getController().getSubscriptionManager().isAllocationEnabled()) {
      // Cancelling only unregisters from the request manager, so the maps are not changed while
      // their values are iterated; both are cleared after the loops.
      for (SubAllocationRequest request : (Collection<SubAllocationRequest>) subAccountRequests.values()) {
        SubAllocationRequest.cancelRequest(request);
      }
      for (SubAllocationRequest request : (Collection<SubAllocationRequest>) subModelRequests.values()) {
        SubAllocationRequest.cancelRequest(request);
      }
      subAccountRequests.clear();
      subModelRequests.clear();
    }
  }

  /**
   * cache allocation name value
   */
  public void setSubAllocationName(String value) {
    // Stored under the view's current key, which need not be m_selectedKey.
    subAllocationNames.put(getView().getCurrentKey(), value);
  }
  
  public void setSelectedKey(SubAllocationKey key) {
    // Compared by reference, so the view is told only when a different key object arrives.
    if (key != m_selectedKey) {
      m_selectedKey = key;
      m_view.selectKey(key);
    }
  }
  
  public void onActivityAttached(BaseActivity activity) {
  }
  
  /**
   * Updates the sub-allocation chooser of the bound fragment, if any.
   */
  public final void refreshAllocationChooser() {
    ActivityHost activity = fragment();
    // With no fragment bound, nothing is refreshed.
    if (activity != null) {
      AccountFragment fragemnt = (AccountFragment) activity;
      fragemnt.updateSubAllocationChooser();
    }
  }
  
  @Override
  public void unbindFragment(ActivityHost activity) {
    ((AccountFragment) activity).unbindTable();
  }

  @Override
  public void bindFragment(ActivityHost activity) {
    AccountFragment accountFragment = (AccountFragment) activity;
    accountFragment.bindTable();
    // The listener starts from the controller's previous account.
    accountFragment.addSubAllocationListener(selectAccountListener, getControllerInstance().getPreviousAccount());
  }

  @Override
  public void bindActivity(final Activity activity) {
    onActivityAttached((BaseActivity) activity);
  }

  @Override
  public void unbindActivity(Activity activity) {
    BaseActivity baseActivity = (BaseActivity) activity;
    onSubscriptionActivityAttached(baseActivity);
  }

  public void onSubscriptionActivityAttached(BaseActivity baseActivity) {
  }
  
  public static ConnectionController getController() {
    return getControllerInstance();
  }
  
  private static ConnectionController getControllerInstance() {
    return ConnectionController.getInstance();
  }
  
  private Map getSubAccountRequests() {
    return subAccountRequests;
  }
  
  private Map getSubModelRequests() {
    return subModelRequests;
  }

  public static void onSubAllocationsChanged(AccountSubscription accountSubscription) {
    accountSubscription.refreshAllocationChooser();
  }

  public int indexOfSubAllocation(final SubAllocationKey key) {
    final String val = getSubAllocationName(key);
    DelimitedVector origConfig = m_view.getAllocationConfig();
    int index = 0;
    if (origConfig != null && val != null) {
      index = origConfig.indexWhere(new ObjectFilter() {
        @Override
        public boolean accept(Object obj) {
          return val.equals(obj);
        }
      });
    }
    // A zero or negative index becomes 0, as does a missing name or config, so 0 stands for both
    // the first entry and no match. Example: indexWhere returning 2 gives 2, and returning -1
    // gives 0.
    return index > 0 ? index : 0;
  }
}
