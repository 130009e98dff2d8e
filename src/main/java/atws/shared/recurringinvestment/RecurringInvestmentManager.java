/*
 * Keeps the recurring-investment data of the user's accounts and answers queries about it for the
 * selected account. loadInvestments fetches account data through ImpactRemoteAPI, parses it into
 * RecurringInvAccountData and hands it to a callback. loadAllInvestments uses that to record which
 * accounts are eligible, while reloadInvestments stores the parsed data in investmentAccounts and
 * notifies update listeners. The query methods read investmentAccounts and the current account
 * from ConnectionController. Eligibility checks combine the allocation data holder with the static
 * pendingAllocation flag, and static helpers build server requests and open them through SSO.
 */
package atws.shared.recurringinvestment;

import account.Account;
import account.AllocationDataHolder;
import account.RecurringInvestmentListener;

import android.content.Context;

import atws.shared.web.ImpactRemoteAPI;

import control.ConnectionController;

import navigation2.AssoAuthenticator;

import app.resources2.ResourceStrings;

import resources.StringIds;

import ssoserver.ServerRequest;

import text.LogMessage;
import text.Logger;
import text.StringUtils;

import utils.DateUtils2;
import utils.ListenerList;
import utils.Logger2;
import utils.NamedLogger;
import utils.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecurringInvestmentManager {

	public static RecurringInvestmentManager instance;

	/**
	 * While true, hasAccounts and isAccountEligible both treat the user as having eligible
	 * accounts, whatever the allocation data holder holds.
	 */
	public static final AtomicBoolean pendingAllocation = new AtomicBoolean(false);

	public final ListenerList accountListeners = new ListenerList();

	public final ListenerList listeners = new ListenerList();

	/**
	 * Holds the parsed account data from the latest reload. It is emptied at the start of every
	 * load and refilled only by reloadInvestments, so readers see an empty list while a load runs.
	 */
	public final CopyOnWriteArrayList investmentAccounts = new CopyOnWriteArrayList();

	/**
	 * Set for the duration of one loadInvestments request, so a second call made meanwhile is
	 * dropped.
	 */
	public final AtomicBoolean loading = new AtomicBoolean(false);

	/**
	 * Set while a loadInvestmentId request is outstanding and cleared on both success and failure.
	 */
	public final AtomicBoolean idRequestPending = new AtomicBoolean(false);
	public final Logger logger = new NamedLogger("RecurringInvestmentManager");
	/**
	 * Cached investment count, returned by countInvestments when set.
	 */
	public static Integer cachedCount = null;

	/**
	 * Opens the recurring-investment page for one investment; the request carries accountId and
	 * recurringInvestmentId, so id 7 is sent as the string "7".
	 */
	public static void sendRecurringInvestmentRequest(Context context, int id, String customAccountId) {
		ServerRequest tr = createAccountRequest(customAccountId);
		tr.params().put("recurringInvestmentId", String.valueOf(id));
		AssoAuthenticator.openSsoByBrowserType(context, tr);
	}


	public static ServerRequest createRequest() {
		return ServerRequest.RECURRING_INVESTMENT.newRequest();
	}


	public static ServerRequest createAccountRequest(String accountId) {
		ServerRequest tr = createRequest();
		tr.params().put("accountId", accountId);
		return tr;
	}


	public static RecurringInvestmentManager instance() {
		return getInstance();
	}

	/**
	 * Lazily creates the one shared manager on first access.
	 */
	public static RecurringInvestmentManager getInstance() {
		if (instance == null) {
			instance = new RecurringInvestmentManager();
		}
		return instance;
	}


	public boolean isLoadingOrEmpty() {
		return isLoading() || investmentAccounts.isEmpty();
	}


	public final Logger getLogger() {
		return logger;
	}


	/**
	 * Returns the cached count when it is set; otherwise sums the investments of every loaded
	 * account, so accounts holding 2 and 3 give 5.
	 */
	public int countInvestments() {
		if (cachedCount != null) {
			return cachedCount;
		}
		int count = 0;
		for (RecurringInvAccountData e : (List<RecurringInvAccountData>) investmentAccounts) {
			count += e.getRecurringInvestments().size();
		}
		return count;
	}


	/**
	 * A single allocation account, when present, takes precedence; otherwise the ids of all
	 * allocation accounts are returned in their order.
	 */
	public List getAccountIds() {
		AllocationDataHolder holder = getControl().getAllocationDataHolder();
		return (holder.getAllocationAccount() != null ? Collections.singletonList(holder.getAllocationAccount().getAccountId()) :
				holder.getAllocationAccounts().stream().map(Account::getAccountId).collect(Collectors.toList()));
	}


	public void removeAccountListener(RecurringInvestmentListener listener) {
		accountListeners.remove(listener);
		getLogger().log("RecurringInvestmentsAccountListeners count(remove):" + accountListeners.size() + ":" + listener, true);
	}


	public void removeListener(RecurringUpdateListener listener) {
		listeners.remove(listener);
		getLogger().log("RecurringInvestmentsListeners count(remove):" + listeners.size() + ":" + listener, true);
	}


	/**
	 * Requests the given accounts from the server and passes a list of RecurringInvAccountData to
	 * callback.done. If a load is already running, the call returns at once and this callback is
	 * never invoked.
	 */
	public final void loadInvestments(Context context, List accountIds, ResultCallback callback) {
		if (loading.getAndSet(true)) {
			return;
		}
		// Cleared before the request so that stale accounts are not mixed with the new response.
		investmentAccounts.clear();
		ImpactRemoteAPI.loadRecurringInvestments(context, accountIds, new ResultCallback() {
			@Override
			public void fail(String msg) {
				loading.set(false);
				getLogger().err(new LogMessage(msg, "RecurringInvestmentsRemoteAPI"));
				callback.fail(msg);
			}


			@Override
			public void done(Object data) {
				handleResponse((String) data);
			}


			public void handleResponse(String data) {
				// Reset before parsing, so a parse failure still allows the next load to start.
				loading.set(false);
				try {
					if (getLogger().extLogEnabled()) {
						getLogger().log("RecurringInvestmentsRemoteAPI data: " + data);
					}

					// The body must be a JSON array with one object per account; a malformed body
					// or account ends in callback.fail with the parse message.
					JSONArray dataJson = new JSONArray(data);

					if (data != null) {
						List result = new ArrayList();
						for (int i = 0; i < dataJson.length(); i++) {
							JSONObject recInvDataJson = dataJson.getJSONObject(i);
							result.add(new RecurringInvAccountData(recInvDataJson));
						}
						callback.done(result);
					}
				} catch (JSONException e) {
					getLogger().err(new LogMessage(e.getMessage(), "RecurringInvestmentsRemoteAPI"));
					e.printStackTrace();
					callback.fail(e.getMessage());
				}
			}
		});
	}


	/**
	 * Runs only when no allocation accounts are known. It requests data for all ACCOUNTS
	 * allocations and records which of them allow recurring investments, without filling
	 * investmentAccounts.
	 */
	public void loadAllInvestments(Context context) {
		if (!hasAccounts()) {
			loadInvestments(context, (List) AllocationDataHolder.getAllocations(AllocationDataHolder.ACCOUNTS).
					stream().map(Account::getAccountId).collect(Collectors.toList()), new ResultCallback() {
				@Override
				public void fail(String msg) {
					getLogger().err("RecurringInvestmentsRemoteAPI accounts request failed: " + msg);
				}


				@Override
				public void done(Object data) {
					List accountsData = (List) data;
					List accountIds = new ArrayList();

					// Only accounts the server flags as eligible are kept, identified by their
					// customer account number.
					for (RecurringInvAccountData r : (List<RecurringInvAccountData>) accountsData) {
						if (r.isAcctEligible()) {
							accountIds.add(r.getCustAcctNumber());
						}
					}
					getControl().getAllocationDataHolder().setRecurringInvestmentAccountIds(accountIds);

					// Account listeners are notified only after the holder has been given the new
					// eligible list.
					accountListeners.dispatch(listener -> ((RecurringInvestmentListener) listener).onAccountsUpdated());
				}
			});
		}
	}


	/**
	 * Runs only when hasAccounts is true. On success it appends the fresh account data to
	 * investmentAccounts, which loadInvestments emptied, and notifies update listeners; failures
	 * are only logged.
	 */
	public void reloadInvestments(Context context) {
		if (hasAccounts()) {
			loadInvestments(context, getAccountIds(), new ResultCallback() {
				@Override
				public void fail(String msg) {
					getLogger().err("RecurringInvestmentsRemoteAPI accounts request failed: " + msg);
				}


				@Override
				public void done(Object data) {
					List invAccountData = (List) data;
					investmentAccounts.addAll(invAccountData);

					listeners.dispatch(listener -> ((RecurringUpdateListener) listener).onInvestmentsUpdated());
				}
			});
		}
	}


	/**
	 * A duplicate registration is ignored and not logged, whereas removal always logs.
	 */
	public void addAccountListener(RecurringInvestmentListener listener) {
		if (accountListeners.addIfAbsent(listener)) {
			getLogger().log("RecurringInvestmentsAccountListeners count(add):" + accountListeners.size() + ":" + listener, true);
		}
	}


	public void addListener(RecurringUpdateListener listener) {
		if (listeners.addIfAbsent(listener)) {
			getLogger().log("RecurringInvestmentsListeners count(add):" + listeners.size() + ":" + listener, true);
		}
	}


	public void clear() {
		investmentAccounts.clear();
	}


	/** After login the accounts eligible for recurring investments are loaded. */
	public void onLogin(Context context) {
		loadAllInvestments(context);
	}


	public static ConnectionController getControl() {
		return ConnectionController.getInstance();
	}


	/**
	 * Among the selected account's investments in this contract, picks the active one with the
	 * earliest next maturity date, skipping any without a date. Dates 300 and 200 pick the one
	 * with 200; if none qualifies, the result is null.
	 */
	public RecurringInvestment getNearestActiveInvestment(int conid) {
		RecurringInvestment result = null;
		List investments = getInvestmentsByConId(conid);
		for (RecurringInvestment investment : (List<RecurringInvestment>) investments) {
			if (investment.isActive() && investment.getNextMaturityDate() != null && (result == null ||
					Logger2.valueOrDefault(investment.getNextMaturityDate(), 0L) < Logger2.valueOrDefault(result.getNextMaturityDate(), 0L))) {
				result = investment;
			}
		}
		return result;
	}


	/**
	 * Fetches an investment id for the account and passes it on as an Integer. It does nothing,
	 * and never calls back, when the current account is not eligible or another id request is
	 * pending.
	 */
	public void loadInvestmentId(Context context, String accountId, ResultCallback callback) {
		if (isCurrentAccountEligible() && !idRequestPending.get()) {
			idRequestPending.set(true);
			ImpactRemoteAPI.loadRecurringInvestmentId(context, accountId, new ResultCallback() {
				@Override
				public void fail(String msg) {
					idRequestPending.set(false);
					getLogger().err(new LogMessage(msg, "RecurringInvestmentsRemoteAPI"));
					callback.fail(msg);
				}


				@Override
				public void done(Object response) {
					handleResponse((String) response);
				}


				public void handleResponse(String response) {
					idRequestPending.set(false);
					// A response of "42" yields 42; an empty or non-numeric response is reported
					// as a failure instead.
					if (StringUtils.isNotEmpty(response)) {
						try {
							callback.done(Integer.parseInt(response));
						} catch (Exception e) { // parse issue
							callback.fail("Can't parse Recurring Investment ID");
						}
					} else {
						callback.fail("Recurring Investment ID is empty");
					}
				}
			});
		}
	}


	/**
	 * Only accounts whose customer number equals the selected account id contribute; with no
	 * selected account the list is empty.
	 */
	public List getInvestments() {
		List result = new ArrayList();
		if (getSelectedAccountId() != null) {
			for (RecurringInvAccountData acct : (List<RecurringInvAccountData>) investmentAccounts) {
				if (StringUtils.areEqual(acct.getCustAcctNumber(), getSelectedAccountId())) {
					result.addAll(acct.getRecurringInvestments());
				}
			}
		}
		return result;
	}


	/**
	 * Like getInvestments, restricted to the selected account, but keeps only the investments in
	 * the given contract.
	 */
	public List<RecurringInvestment> getInvestmentsByConId(int conid) {
		List result = new ArrayList();
		for (RecurringInvAccountData acct : (List<RecurringInvAccountData>) investmentAccounts) {
			if (StringUtils.areEqual(acct.getCustAcctNumber(), getSelectedAccountId())) {
				for (RecurringInvestment investment : (List<RecurringInvestment>) acct.getRecurringInvestments()) {
					if (investment.getConId() == conid) {
						result.add(investment);
					}
				}
			}
		}
		return result;
	}


	/**
	 * Covers every loaded account, unlike getInvestments, which is limited to the selected one.
	 */
	public List getAllInvestments() {
		List result = new ArrayList();
		for (RecurringInvAccountData acct : (List<RecurringInvAccountData>) investmentAccounts) {
			result.addAll(acct.getRecurringInvestments());
		}
		return result;
	}


	public List<RecurringInvestment> getAllInvestmentsByConId(int conid) {
		List result = new ArrayList();
		for (RecurringInvAccountData acct : (List<RecurringInvAccountData>) investmentAccounts) {
			for (RecurringInvestment investment : (List<RecurringInvestment>) acct.getRecurringInvestments()) {
				if (investment.getConId() == conid) {
					result.add(investment);
				}
			}
		}
		return result;
	}


	/**
	 * An account is eligible when it exists, allows recurring investments, and is either one of
	 * getAccountIds or covered by a pending allocation.
	 */
	public boolean isAccountEligible(Account selectedAccount) {
		return selectedAccount != null && selectedAccount.allowsRecurringInvestments() &&
				(getAccountIds().contains(selectedAccount.getAccountId()) || pendingAllocation.get());
	}


	public boolean isCurrentAccountEligible() {
		return isAccountEligible(getControl().getCurrentAccount());
	}


	/**
	 * True when a single allocation account or a non-empty allocation list exists, or an
	 * allocation is pending; this decides between loadAllInvestments and reloadInvestments.
	 */
	public boolean hasAccounts() {
		AllocationDataHolder holder = getControl().getAllocationDataHolder();
		return holder.getAllocationAccount() != null || !holder.getAllocationAccounts().isEmpty() || pendingAllocation.get();
	}


	public boolean isLoading() {
		return loading.get();
	}


	/** Recurring investments are offered: the selected account may hold them. */
	public boolean isAllowed() {
		return isCurrentAccountEligible();
	}


	public boolean isEnabled() {
		return isAllowed();
	}


	/**
	 * Negates isAllowed through isEnabled, so all three follow the eligibility of the current
	 * account.
	 */
	public boolean isDisabled() {
		return !isEnabled();
	}


	/** The first investment of the selected account in the contract, or null. */
	public RecurringInvestment findByConid(int conid) {
		List found = getInvestmentsByConId(conid);
		return found.isEmpty() ? null : (RecurringInvestment) found.get(0);
	}


	/**
	 * Returns null for a null investment or a missing date; otherwise inserts the short-format
	 * date into the localized format string.
	 */
	public static String formatNextMaturityDate(RecurringInvestment investment) {
		Long nextMaturity = investment != null ? investment.getNextMaturityDate() : null;
		return nextMaturity != null ? ResourceStrings.getString(StringIds.NEXT_MATURITY_DATE_FORMAT,
				DateUtils2.shortDateFormat.format(nextMaturity)) : null;
	}


	public static String getSelectedAccountId() {
		Account currentAccount = getControl().getCurrentAccount();
		return currentAccount != null ? currentAccount.getAccountId() : null;
	}


	/**
	 * getSelectedAccountId returns null when no account is selected, and that value is passed on
	 * as is.
	 */
	public static void sendConIdRequestForSelectedAccount(Context context, int conId) {
		String currentAccId = getSelectedAccountId();
		sendConIdRequest(context, conId, currentAccId);
	}


	/**
	 * Opens the recurring-investment page for a contract in the given account, sending accountId
	 * and conId as parameters.
	 */
	public static void sendConIdRequest(Context context, int id, String customAccountId) {
		ServerRequest tr = createAccountRequest(customAccountId);
		tr.params().put("conId", String.valueOf(id));
		AssoAuthenticator.openSsoByBrowserType(context, tr);
	}
}
