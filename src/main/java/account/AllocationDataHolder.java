package account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.tagging.FieldTags;
import control.ConnectionController;
import messages.FieldDataFactory;
import messages.FixMessage;

/**
 * The accounts and allocations (groups, models) that the session may trade for. The backend
 * lists them in the login reply and in allocation replies, one group of fields per account
 * starting at ACCOUNT_ID (see {@link Account}).
 */
public class AllocationDataHolder {
    /** Separates the values of one field where the session is in allocation mode. */
    public static final String SEPARATOR = ";";

    private final List<Account> allocations = new ArrayList<Account>();
    private final java.util.Map<Account, List<Account>> subAccounts = new java.util.HashMap<Account, List<Account>>();
    private final AllocationDataRequestManager requestManager = new AllocationDataRequestManager(this);
    private volatile List<String> recurringInvestmentAccountIds = Collections.emptyList();

    public AllocationDataHolder() {
    }

    public AllocationDataHolder(FixMessage message) {
        applyMessage(message);
    }

    /**
     * Puts each account of the message in place of the one with its id, or adds it.
     */
    public synchronized void applyMessage(FixMessage message) {
        for (Object group : FieldDataFactory.splitGroups(new int[]{FieldTags.ACCOUNT_ID.getTag()}, message.getFields())) {
            Account account = Account.fromFields((messages.FieldData) group);
            if (Account.isEmpty(account)) {
                continue;
            }
            int i = allocations.indexOf(account);
            if (i >= 0) {
                allocations.set(i, account);
            } else {
                allocations.add(account);
            }
        }
    }

    /** Whether the allocation and trade data of the session are logged in detail (extended log). */
    public boolean isLogEnabled() {
        return ConnectionController.s_extLog;
    }

    /** Flag of getAllocations(long): the groups and models. */
    public static final long ALLOCATIONS = 128L;
    /**
     * Flags of getAllocations(long) that take the plain accounts: any bit below ALLOCATIONS (the callers ask for
     * accounts by 2, 4, 16, 20, 209 and 216, with ALLOCATIONS where groups and models may come too).
     */
    public static final long ACCOUNTS = ALLOCATIONS - 1;

    /** The entries of the session's holder of the kinds the flags name (ACCOUNTS, ALLOCATIONS). */
    public static List<Account> getAllocations(long flags) {
        List<Account> result = new ArrayList<Account>();
        for (Account a : ConnectionController.getInstance().getAllocationDataHolder().getAllocations()) {
            if ((flags & (a.isAllocation() ? ALLOCATIONS : ACCOUNTS)) != 0) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * The entries of getAllocations(flags) whose id is among the given ones (the accounts the order rules allow);
     * all of them when the rules name none (null or empty).
     */
    public static List<Account> accountsWithPermission(long flags, List<String> accountIds) {
        List<Account> result = getAllocations(flags);
        if (accountIds != null && !accountIds.isEmpty()) {
            result.removeIf(a -> !accountIds.contains(a.getAccountId()));
        }
        return result;
    }

    public static List<Account> allocations(long flags, List accountIds) {
        return accountsWithPermission(flags, accountIds);
    }

    /** The ids of the accounts that the recurring investments service found eligible. */
    public void setRecurringInvestmentAccountIds(List<String> accountIds) {
        recurringInvestmentAccountIds = new ArrayList<String>(accountIds);
    }

    public boolean isRecurringInvestmentAccount(String accountId) {
        return recurringInvestmentAccountIds.contains(accountId);
    }

    /** The allocation (group or model) marked default, or null where there is none. */
    public synchronized Account getAllocationAccount() {
        for (Account a : allocations) {
            if (a.isAllocation() && a.isDefault()) {
                return a;
            }
        }
        return null;
    }

    /** The accounts, groups and models left out. */
    public synchronized List<Account> getAllocationAccounts() {
        List<Account> result = new ArrayList<Account>();
        for (Account a : allocations) {
            if (!a.isAllocation()) {
                result.add(a);
            }
        }
        return result;
    }

    /** The first account of the holder (the only one of a holder made by fromAccount), or null. */
    public synchronized Account getAccount() {
        return allocations.isEmpty() ? null : allocations.get(0);
    }

    /** A holder of the one account. */
    public static AllocationDataHolder fromAccount(String accountId) {
        AllocationDataHolder holder = new AllocationDataHolder();
        if (accountId != null && accountId.length() > 0) {
            holder.allocations.add(new Account(accountId));
        }
        return holder;
    }

    /** The accounts (or, for models, the models) of the message are those under the account. */
    public synchronized void putSubAccounts(Account parent, FixMessage message) {
        putSubAllocations(parent, message, false);
    }

    public synchronized void putSubAllocations(Account parent, FixMessage message, boolean models) {
        List<Account> list = new ArrayList<Account>();
        for (Object group : FieldDataFactory.splitGroups(new int[]{FieldTags.ACCOUNT_ID.getTag()}, message.getFields())) {
            Account account = Account.fromFields((messages.FieldData) group);
            if (!Account.isEmpty(account)) {
                list.add(account);
            }
        }
        if (models) {
            parent.setSubModels(list);
        } else {
            subAccounts.put(parent, list);
            parent.setSubAccounts(list);
        }
    }

    /** The accounts under the allocation loaded so far; empty before they are. */
    public synchronized List<Account> getSubAccounts(Account parent) {
        List<Account> list = subAccounts.get(parent);
        return list == null ? new ArrayList<Account>() : new ArrayList<Account>(list);
    }

    /**
     * The chooser shows where more than one account can be picked (of the allowed ids, when any
     * are given).
     */
    public synchronized boolean shouldShowChooser(atws.shared.account.ExpandableAllocationDisplayMode mode, List<String> allowedIds) {
        int n = 0;
        for (Account a : allocations) {
            if (canSelect(a) && (allowedIds == null || allowedIds.isEmpty() || allowedIds.contains(a.getId()))) {
                n++;
            }
        }
        return n > 1;
    }

    /** The order's account is fixed: there is no other account to choose. */
    public boolean isAccountFixed() {
        return !shouldShowChooser(null, null);
    }

    /** The chooser of an order's account; the order's exchanges don't change who may be chosen. */
    public boolean isChooserVisible(atws.shared.account.ExpandableAllocationDisplayMode mode, List exchanges) {
        return shouldShowChooser(mode, null);
    }

    /** Groups or models are listed, whose accounts come on demand. */
    public synchronized boolean hasSubAccounts() {
        for (Account a : allocations) {
            if (a.canFetchSubAccounts()) {
                return true;
            }
        }
        return false;
    }

    /** Sub-models of some allocation have been loaded. */
    public synchronized boolean hasSubModels() {
        for (Account a : allocations) {
            if (a.hasSubModels()) {
                return true;
            }
        }
        return false;
    }

    /** Feedback prompts are for users of their own accounts, not for advisors of groups or models. */
    public synchronized boolean isFeedbackAllowed() {
        for (Account a : allocations) {
            if (a.isAllocation()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes over the accounts of another holder.
     */
    public synchronized void setAllocationData(AllocationDataHolder other) {
        List<Account> copy = other.getAllocations();
        allocations.clear();
        allocations.addAll(copy);
    }

    /**
     * Accounts, groups and models.
     */
    public synchronized List<Account> getAllocations() {
        return new ArrayList<Account>(allocations);
    }

    /**
     * The plain accounts only.
     */
    public List<Account> getAccounts() {
        return getItems(AllocationDetailsHolder.AllocationType.ACCOUNT);
    }

    private synchronized List<Account> getItems(AllocationDetailsHolder.AllocationType type) {
        List<Account> result = new ArrayList<Account>();
        for (Account a : allocations) {
            if (a.getAllocationType() == type) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * The holders of the accounts, groups and models (one per type that has items), the accounts of the filter's ids
     * only where a filter is given.
     */
    public List<AllocationDetailsHolder> getAllocations(List<String> accountFilterList) {
        List<AllocationDetailsHolder> result = new ArrayList<AllocationDetailsHolder>();
        for (AllocationDetailsHolder.AllocationType type : AllocationDetailsHolder.AllocationType.values()) {
            List<Account> items = getItems(type);
            if (type == AllocationDetailsHolder.AllocationType.ACCOUNT && accountFilterList != null && !accountFilterList.isEmpty()) {
                items.removeIf(a -> !accountFilterList.contains(a.getId()));
            }
            if (!items.isEmpty()) {
                AllocationDetailsHolder holder = new AllocationDetailsHolder(type);
                holder.getItems().addAll(items);
                result.add(holder);
            }
        }
        return result;
    }

    /** The holders of the secondary (advisor) choice: all accounts, groups and models. */
    public List<AllocationDetailsHolder> getSecondaryAllocations() {
        return getAllocations((List<String>) null);
    }

    /** The session lists plain accounts only, no groups or models. */
    public synchronized boolean isAccountsOnly() {
        for (Account a : allocations) {
            if (a.isAllocation()) {
                return false;
            }
        }
        return true;
    }

    /**
     * One holder with the items of the type, or none when there are no such items.
     */
    public List getDetails(AllocationDetailsHolder.AllocationType type) {
        List<Account> items = getItems(type);
        if (items.isEmpty()) {
            return Collections.emptyList();
        }
        AllocationDetailsHolder holder = new AllocationDetailsHolder(type);
        holder.getItems().addAll(items);
        return Collections.singletonList(holder);
    }

    /**
     * The account the backend marks as default, else the first account, else null.
     */
    public Account getDefaultAccount() {
        List<Account> accounts = getAccounts();
        for (Account a : accounts) {
            if (a.isDefault()) {
                return a;
            }
        }
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * Only a listed, enabled account or allocation can be selected.
     */
    public synchronized boolean canSelect(Account account) {
        int i = allocations.indexOf(account);
        return i >= 0 && allocations.get(i).getStatus().isEnabled();
    }

    /** The session's default account is listed and enabled (its STATUS is ok). */
    public boolean isEnabled() {
        Account account = getDefaultAccount();
        return account != null && canSelect(account);
    }

    public synchronized boolean isSingleAccount() {
        return allocations.size() == 1;
    }

    /** The session's allowed features enable allocations (as the account chooser's primary mode reads them). */
    public boolean isAllocationEnabled() {
        return ConnectionController.getInstance().isPrimaryChooserMode();
    }

    public boolean hasSingleAccount() {
        return isSingleAccount();
    }

    public AllocationDataRequestManager getRequestManager() {
        return requestManager;
    }

    public synchronized Account find(String text, AllocationDetailsHolder.SearchBy by) {
        for (Account a : allocations) {
            String key = by == AllocationDetailsHolder.SearchBy.NAME ? a.getDisplayName() : a.getId();
            if (key != null && key.equals(text)) {
                return a;
            }
        }
        return null;
    }

    /**
     * The account with the id among those of the current session, or null.
     */
    public static Account findAccount(String id) {
        return ConnectionController.getInstance().getAllocationDataHolder().find(id, AllocationDetailsHolder.SearchBy.ID);
    }

    /** The session's account, group or model of the allocation id, or null. */
    public static Account getAccountByAllocationId(String allocationId) {
        for (Account a : ConnectionController.getInstance().getAllocationDataHolder().getAllocations()) {
            if (allocationId != null && allocationId.equals(a.getAllocationId())) {
                return a;
            }
        }
        return null;
    }

    /** The session's main account: the one the backend marks default, else its first; null before the list came. */
    public static Account getMasterAccount() {
        return ConnectionController.getInstance().getAllocationDataHolder().getDefaultAccount();
    }

    /** The session's account, group or model of that name; an account of that id when none is listed. */
    public static Account createByName(String name) {
        Account account = search(name, AllocationDetailsHolder.SearchBy.NAME);
        return account != null ? account : createDefault(name);
    }

    /** The account of that id, as a holder of it alone has it; null for an empty id. */
    public static Account createDefault(String name) {
        return fromAccount(name).getAccount();
    }

    public static Account search(String text, AllocationDetailsHolder.SearchBy by) {
        return ConnectionController.getInstance().getAllocationDataHolder().find(text, by);
    }

    @Override
    public synchronized String toString() {
        return "AllocationDataHolder" + allocations;
    }
}
