package account;

import app.tagging.FieldTags;
import messages.FieldData;

/**
 * An account, or an allocation (group or model) of an advisor, as the backend lists it in the
 * login reply: ACCOUNT_ID, then ACCOUNT_ALIAS (shown name), ACCOUNT_TYPE ("G" group, "M" model,
 * else an account), IS_DEFAULT_ACCOUNT and STATUS (0 enabled).
 */
public class Account {
    public final String id;
    public final String displayName;
    public final AllocationDetailsHolder.AllocationType type;
    public final boolean isDefault;
    public final int state;
    private volatile java.util.List<Account> subAccounts;
    private AllocationMethods allocationMethod;
    private volatile java.util.List<Account> subModels;
    private boolean hidden;
    private boolean forex;
    private boolean webOnly;
    private boolean real;
    private boolean omnibus;
    private String baseCurrency;
    private boolean disclaimerRequired;
    private final Preferences preferences = new Preferences();

    /** No account chosen. */
    public static final Account NONE = new Account("");
    /** The "no account" entry of account choosers (as NONE). */
    public static final Account EMPTY = NONE;
    /** The allocation over all accounts of an advisor, chosen when no other allocation is. */
    public static final Account DEFAULT_ALLOCATION = new Account("All", "All", AllocationDetailsHolder.AllocationType.GROUP, true, 0);

    public Account(String id, String displayName, AllocationDetailsHolder.AllocationType type, boolean isDefault, int state) {
        this.id = id;
        this.displayName = displayName;
        this.type = type;
        this.isDefault = isDefault;
        this.state = state;
    }

    public Account(String id) {
        this(id, null, AllocationDetailsHolder.AllocationType.ACCOUNT, false, 0);
    }

    /**
     * One account group of a message, as FieldDataFactory.splitGroups gives it.
     */
    public static Account fromFields(FieldData data) {
        String type = FieldTags.ACCOUNT_TYPE.getString(data);
        Integer status = FieldTags.STATUS.get(data);
        Account account = new Account(FieldTags.ACCOUNT_ID.getString(data), FieldTags.ACCOUNT_ALIAS.getString(data),
                AllocationDetailsHolder.AllocationType.fromCode(type), FieldTags.IS_DEFAULT_ACCOUNT.isTrue(data),
                status == null ? 0 : status);
        String method = FieldTags.ALLOCATION_METHOD.getString(data);
        account.allocationMethod = method == null || method.isEmpty() ? null : AllocationMethods.findByKey(method.charAt(0));
        account.hidden = FieldTags.HIDDEN.isTrue(data);
        account.forex = FieldTags.FOREX_ACCOUNT.isTrue(data);
        account.webOnly = FieldTags.WEB_ONLY_ACCOUNT.isTrue(data);
        account.real = FieldTags.REAL_ACCOUNT.isTrue(data);
        account.omnibus = FieldTags.OMNIBUS_ACCOUNT.isTrue(data);
        account.baseCurrency = FieldTags.BASE_CURRENCY.getString(data);
        account.disclaimerRequired = FieldTags.DISCLAIMER_REQUIRED.isTrue(data);
        account.preferences.hideBulletins = FieldTags.HIDE_BULLETINS.isTrue(data);
        return account;
    }

    public static boolean isEmpty(Account account) {
        return account == null || account.id == null || account.id.isEmpty();
    }

    public static boolean isNull(Account account) {
        return isEmpty(account);
    }

    /** No account is chosen. */
    public static boolean isUndefined(Account account) {
        return isEmpty(account);
    }

    public String getAccountId() {
        return id;
    }

    public String getId() {
        return id;
    }

    public String accountId() {
        return id;
    }

    /** The id of the account or of the allocation, as getAccountId(). */
    public String accountOrAllocId() {
        return getAccountId();
    }

    public String accountCode() {
        return id;
    }

    public String getAccountCode() {
        return id;
    }

    public String getCode() {
        return id;
    }

    /**
     * The alias where the backend gave one, else the id.
     */
    public String getDisplayName() {
        return displayName == null || displayName.isEmpty() ? id : displayName;
    }

    public String displayName() {
        return getDisplayName();
    }

    public String getName() {
        return getDisplayName();
    }

    public String accountName() {
        return getDisplayName();
    }

    public String getNameOrId() {
        return getDisplayName();
    }

    public AllocationDetailsHolder.AllocationType getAllocationType() {
        return type;
    }

    /** An entry that stands for no single account: none chosen, or the allocation over all accounts. */
    public static boolean isPlaceholder(Account account) {
        return isEmpty(account) || account.isAllAccounts();
    }

    public boolean isAllocation() {
        return type != AllocationDetailsHolder.AllocationType.ACCOUNT;
    }

    /** One account, not a group or model of several. */
    public boolean isSingleAccount() {
        return !isAllocation();
    }

    /** The account is being retired and takes no more orders (STATUS 2). */
    public boolean isDeprecated() {
        return getStatus().isDeprecated();
    }

    /** The backend lists the account with a status other than enabled. */
    public boolean isRestricted() {
        return !getStatus().isEnabled();
    }

    /** The account may be picked in a chooser: it is not restricted. */
    public boolean isSelectable() {
        return !isRestricted();
    }

    /** The account is left out of the screens that list its balances (currency conversion): hidden or not enabled. */
    public static boolean isExcluded(Account account) {
        return account != null && (account.isHidden() || account.isRestricted());
    }

    /** The account may convert currencies from the app: a single account, not one that trades only on the web site. */
    public static boolean isEligible(Account account) {
        return account != null && account.isSingleAccount() && !account.isWebOnly();
    }

    /** The account must see the disclaimer before closing all its positions (the login reply's DISCLAIMER_REQUIRED). */
    public static boolean isDisclaimerRequired(Account account) {
        return account != null && account.disclaimerRequired;
    }

    public boolean needsDisclaimer() {
        return isDisclaimerRequired(this);
    }

    /** Manual order cancel times apply to orders of a single account. */
    public static boolean supportsManualCancel(Account account) {
        return !isEmpty(account) && !account.isAllocation();
    }

    /** An account that takes a manual cancel time is asked for it before a cancel-all. */
    public static boolean manualCancelTimeRequired(Account account) {
        return supportsManualCancel(account);
    }

    /** An account that trades fractions gets the fractions alert before such an order goes out. */
    public boolean fractionsAlertRequired() {
        return supportsFractional();
    }

    /** Fractions of a unit are traded by a single account; an allocation splits whole units. */
    public boolean supportsFractional() {
        return !isEmpty(this) && !isAllocation();
    }

    /** An order's cash amount, like a fraction, goes to a single account. */
    public boolean supportsCashQuantity() {
        return supportsFractional();
    }

    /** The "All" allocation (DEFAULT_ALLOCATION): orders go to every account. */
    public boolean isAllAccounts() {
        return DEFAULT_ALLOCATION.id.equals(id);
    }

    /** A manually set order time, like a manual cancel time, applies to orders of a single account. */
    public static boolean supportsManualOrderTime(Account account) {
        return supportsManualCancel(account);
    }

    public boolean subAccountsLoaded() {
        return subAccounts != null;
    }

    public java.util.List<Account> getSubAccounts() {
        java.util.List<Account> list = subAccounts;
        return list == null ? new java.util.ArrayList<Account>() : list;
    }

    void setSubAccounts(java.util.List<Account> list) {
        subAccounts = list;
    }

    void setSubModels(java.util.List<Account> list) {
        subModels = list;
    }

    /** Groups and models list their accounts when asked (AllocationDataRequestManager). */
    public boolean canFetchSubAccounts() {
        return isAllocation();
    }

    /** Has accounts under it: those loaded, or, before they are, any it can fetch. */
    public boolean hasSubAccounts() {
        java.util.List<Account> list = subAccounts;
        return list != null ? !list.isEmpty() : canFetchSubAccounts();
    }

    public boolean hasSubModels() {
        java.util.List<Account> list = subModels;
        return list != null && !list.isEmpty();
    }

    public java.util.List<Account> getSubModels() {
        java.util.List<Account> list = subModels;
        return list == null ? new java.util.ArrayList<Account>() : list;
    }

    /** The recurring investments service found the account eligible. */
    public boolean allowsRecurringInvestments() {
        return control.ConnectionController.getInstance().getAllocationDataHolder().isRecurringInvestmentAccount(getAccountId());
    }

    /** The backend marks the account hidden (HIDDEN): shown only where hidden accounts are. */
    public boolean isHidden() {
        return hidden;
    }

    /** The backend marks the account a forex one (FOREX_ACCOUNT). */
    public boolean isForex() {
        return forex;
    }

    /** The account trades only through the web site, not from the app (WEB_ONLY_ACCOUNT). */
    public boolean isWebOnly() {
        return webOnly;
    }

    /** The account trades with real money, not a paper or demo one (REAL_ACCOUNT). */
    public boolean isReal() {
        return real;
    }

    /** The account is an omnibus one (OMNIBUS_ACCOUNT): it trades for clients of a broker. */
    public static boolean isOmnibus(Account account) {
        return account != null && account.omnibus;
    }

    /** The account is an advisor's allocation, or the login is a financial advisor's (UserAccountType). */
    public static boolean isFinancialAdvisor(Account account) {
        return account != null && (account.isAllocation() || control.ConnectionController.getInstance().getServerEventsInstance().isFinancialAdvisor());
    }

    /** The allocation's id, as orders name it. */
    public String getAllocationId() {
        return id;
    }

    /** The account's base currency as its group in the login reply names it (BASE_CURRENCY), or null. */
    public String baseCurrency() {
        return baseCurrency;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /** The account's preferences as its group in the account list gives them. */
    public Preferences preferences() {
        return preferences;
    }

    /** The preferences of an account. */
    public static final class Preferences {
        private boolean hideBulletins;

        /** The broker's bulletins are hidden for the account (HIDE_BULLETINS). */
        public boolean hideBulletins() {
            return hideBulletins;
        }
    }

    public int getState() {
        return state;
    }

    public AccountStatus getStatus() {
        return new AccountStatus(state, allocationMethod);
    }

    public boolean isValid() {
        return !isEmpty(this);
    }

    /**
     * Accounts are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Account && id != null && id.equals(((Account) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
