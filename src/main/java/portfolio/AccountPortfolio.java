/*
 * Holds one account's portfolio values, mostly as unparsed strings, for one entry (partition) of a
 * PortfolioStore. PortfolioStore.applyUpdate creates an instance per account id and passes each
 * parsed key/value record to applyUpdate. That method copies the values of the keys present into
 * fields and leaves the others as they were, so successive partial updates build up the state.
 * Getters expose the values, and getTitle and getCode give the account name and id. The "af" key
 * fills m_accounts with Account2 entries through loadAccounts, and the copy constructor duplicates
 * the state field by field.
 */
package portfolio;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import account.Account2;
import colors.ColorUtils2;
import messages.BooleanParser;
import app.tagging.ContractParser;
import utils.Logger2;
import utils.NumberUtils;

/** Account values collected from portfolio updates. **/

public class AccountPortfolio {
	public String m_accountId;
	public String m_clientId;
	public String m_backupClientId;
	public String m_currency;
	public String m_fullUpdatePl;
	public String m_uplPercent;
	public String m_dayPl;
	public String m_unrealizedDayPl;
	public String m_prevDayPl;
	public String m_position;
	public String m_fundPosition;
	public String m_marketValue;
	public String m_avgPrice;
	public String m_cashBalance;
	public String m_summaryValue;
	public String m_marketMargin;
	public String m_excessLiquidity;
	public String m_netLiquidation;
	public String m_unrealizedNl;
	public String m_realizedPl;
	public String m_gainTotal;
	public String m_grossValue;
	public String m_accountName;
	/**
	 * Set from the "cs" update key through ContractParser.parseBoolean. isActiveWithPosition and
	 * PortfolioStore.findActive read it.
	 */
	public boolean m_active;
	public boolean m_marginEnabled;
	/**
	 * applyUpdate can only turn this on, never off. Once any update carries a "t" key, the account
	 * stays trading, PortfolioStore.findTrading can pick it, and getOpenItems skips it.
	 */
	public boolean m_trading;
	public String m_fundsOnHand;
	public String m_forwardBuyingPower;
	/**
	 * applyUpdate sets this to true together with the allocation id whenever "ia" is present, and
	 * never sets it back to false.
	 */
	public boolean m_inAllocation;
	public String m_allocationId;
	public String m_usedBuyingPower;
	public String m_totalCashValue;
	public String m_totalCashValueRate;
	public String m_marketValueSecondary;
	public String m_identifier;
	/**
	 * A raw map from summary-key strings to Account2 objects, filled by putAccount. getAccounts
	 * returns this same map with a typed view.
	 */
	public Map m_accounts = new HashMap();
	/**
	 * applyUpdate only ever sets this to true, on any non-empty "ro" value. An update without "ro"
	 * leaves it as it was.
	 */
	public boolean m_readOnly;

	/**
	 * Unmodifiable, seven entries. loadAccounts uses each entry as the account id for one
	 * Account2. Several of the same strings ("el", "foh", "nl", "TotalCashValue") are also field
	 * keys read by applyUpdate.
	 */
	final public static List summaryKeys = Collections.unmodifiableList(Arrays.asList( //
			"el", //
			"foh", //
			"bal", //
			"marg", //
			"fund", //
			"nl", //
			"TotalCashValue")); //

	/** Returns true if the value does not parse to zero. **/
	public static boolean isNonZero(final String val) {
		// The string goes through NumberUtils.parseNumber, and the parsed number is then tested by
		// Logger2.isZero. The result is the negation of that test.
		return !Logger2.isZero(NumberUtils.parseNumber(val));
	}

	public boolean isActiveWithPosition() {
		// Both conditions must hold: the active flag from "cs", and a position string that does
		// not parse to zero.
		return m_active && isNonZero(getPosition());
	}

	public final void setExcessLiquidity(final String excessLiquidity) {
		m_excessLiquidity = excessLiquidity;
	}

	public String getExcessLiquidity() {
		return m_excessLiquidity;
	}

	public final void setNetLiquidation(final String netLiquidation) {
		m_netLiquidation = netLiquidation;
	}

	public String getNetLiquidation() {
		return m_netLiquidation;
	}

	public String getClientId() {
		return m_clientId;
	}

	public String getBackupClientId() {
		return m_backupClientId;
	}

	public final void setUsedBuyingPower(final String usedBuyingPower) {
		m_usedBuyingPower = usedBuyingPower;
	}

	public final void setForwardBuyingPower(final String forwardBuyingPower) {
		m_forwardBuyingPower = forwardBuyingPower;
	}

	public final void setCashBalance(final String cashBalance) {
		m_cashBalance = cashBalance;
	}

	public String getAccountName() {
		return m_accountName;
	}

	public final void setSummaryValue(final String summaryValue) {
		m_summaryValue = summaryValue;
	}

	public final void setMarketValue(final String marketValue) {
		m_marketValue = marketValue;
	}

	public final void setUnrealizedDayPl(final String unrealizedDayPl) {
		m_unrealizedDayPl = unrealizedDayPl;
	}

	public final void setPrevDayPl(final String prevDayPl) {
		m_prevDayPl = prevDayPl;
	}

	public final void setTotalCashValue(final String totalCashValue) {
		m_totalCashValue = totalCashValue;
	}

	public final void setClientId(final String clientId) {
		m_clientId = clientId;
	}

	/** A partition of this data shows the account's name as its title. */
	public String getTitle() {
		return getAccountName();
	}

	/** A partition of this data is keyed by the account id. */
	public String getCode() {
		return getAccountId();
	}

	public int getIntClientId() {
		// An empty or null client id gives ColorUtils2.DEFAULT without parsing. Any other value
		// goes to ColorUtils2.parseInt.
		return text.StringUtils.isNotEmpty(m_clientId) ? ColorUtils2.parseInt(m_clientId) : ColorUtils2.DEFAULT;
	}

	public final void setUplPercent(final String uplPercent) {
		m_uplPercent = uplPercent;
	}

	public void setAccountId(final String accountId) {
		m_accountId = accountId;
	}

	public final void setDayPl(final String dayPl) {
		m_dayPl = dayPl;
	}

	public final void setAvgPrice(final String avgPrice) {
		m_avgPrice = avgPrice;
	}

	public final void setCurrency(final String currency) {
		m_currency = currency;
	}

	public final void setMarginEnabled(final boolean marginEnabled) {
		m_marginEnabled = marginEnabled;
	}

	public final void setMarketMargin(final String marketMargin) {
		m_marketMargin = marketMargin;
	}

	public final void setPosition(final String position) {
		m_position = position;
	}

	public final void setFundPosition(final String fundPosition) {
		m_fundPosition = fundPosition;
	}

	public final void setTotalCashValueRate(final String totalCashValueRate) {
		m_totalCashValueRate = totalCashValueRate;
	}

	public final void setBackupClientId(final String backupClientId) {
		m_backupClientId = backupClientId;
	}

	public final void setAccountName(final String accountName) {
		m_accountName = accountName;
	}

	public final void setIdentifier(final String identifier) {
		m_identifier = identifier;
	}

	public final void setGrossValue(final String grossValue) {
		m_grossValue = grossValue;
	}

	public final void setGainTotal(final String gainTotal) {
		m_gainTotal = gainTotal;
	}

	public final void setRealizedPl(final String realizedPl) {
		m_realizedPl = realizedPl;
	}

	public final void setUnrealizedNl(final String unrealizedNl) {
		m_unrealizedNl = unrealizedNl;
	}

	public final void setFundsOnHand(final String fundsOnHand) {
		m_fundsOnHand = fundsOnHand;
	}

	public final void setFullUpdatePl(final String fullUpdatePlValue) {
		m_fullUpdatePl = fullUpdatePlValue;
	}

	public final void setAllocationId(final String allocationId) {
		m_allocationId = allocationId;
	}

	public String getMarketValueSecondary() {
		return m_marketValueSecondary;
	}

	public final void setMarketValueSecondary(final String marketValueSecondary) {
		m_marketValueSecondary = marketValueSecondary;
	}

	public final void setInAllocation(final boolean val) {
		m_inAllocation = val;
	}

	public String getAllocationId() {
		return m_allocationId;
	}

	public String getUsedBuyingPower() {
		return m_usedBuyingPower;
	}

	public String getTotalCashValue() {
		return m_totalCashValue;
	}

	public String getAvgPrice() {
		return m_avgPrice;
	}

	public String getUnrealizedDayPl() {
		return m_unrealizedDayPl;
	}

	public String getUnrealizedNl() {
		return m_unrealizedNl;
	}

	public String getPrevDayPl() {
		return m_prevDayPl;
	}

	public String getPosition() {
		return m_position;
	}

	public boolean isInAllocation() {
		return m_inAllocation;
	}

	public String getCurrency() {
		return m_currency;
	}

	public String getFundsOnHand() {
		return m_fundsOnHand;
	}

	public String getDayPl() {
		return m_dayPl;
	}

	public String getUplPercent() {
		return m_uplPercent;
	}

	public String getRealizedPl() {
		return m_realizedPl;
	}

	public String getFullUpdatePl() {
		return m_fullUpdatePl;
	}

	public String getIdentifier() {
		return m_identifier;
	}

	public String getTotalCashValueRate() {
		return m_totalCashValueRate;
	}

	public String getFundPosition() {
		return m_fundPosition;
	}

	public final void setActive(final boolean active) {
		m_active = active;
	}

	public final void setReadOnly(final boolean readOnly) {
		m_readOnly = readOnly;
	}

	/**
	 * Each key is read only if present with a non-null value, so an update carrying just {"p"="5"}
	 * changes the position and nothing else. Values are stored as given. Only "cs", "mi", "ro" and
	 * "t" are turned into booleans.
	 */
	public void applyUpdate(final Map ex2Map) {
		String val = null;
		if ((val = (String)ex2Map.get("cl")) != null) {
			setClientId(val);
		}

		if ((val = (String)ex2Map.get("bcl")) != null) {
			setBackupClientId(val);
		}

		if ((val = (String)ex2Map.get("c")) != null) {
			setCurrency(val);
		}

		if ((val = (String)ex2Map.get("p")) != null) {
			setPosition(val);
		}

		if ((val = (String)ex2Map.get("fp")) != null) {
			setFundPosition(val);
		}

		if ((val = (String)ex2Map.get("mv")) != null) {
			setMarketValue(val);
		}

		if ((val = (String)ex2Map.get("ap")) != null) {
			setAvgPrice(val);
		}

		if ((val = (String)ex2Map.get("cb")) != null) {
			setCashBalance(val);
		}

		if ((val = (String)ex2Map.get("fupl")) != null) {
			setFullUpdatePl(val);
		}

		if ((val = (String)ex2Map.get("uplp")) != null) {
			setUplPercent(val);
		}

		if ((val = (String)ex2Map.get("dpl")) != null) {
			setDayPl(val);
		}

		if ((val = (String)ex2Map.get("udpl")) != null) {
			setUnrealizedDayPl(val);
		}

		if ((val = (String)ex2Map.get("pdpl")) != null) {
			setPrevDayPl(val);
		}

		if ((val = (String)ex2Map.get("cs")) != null) {
			// The textual "cs" value becomes the active flag. An absent "cs" keeps the previous
			// flag.
			setActive(ContractParser.parseBoolean(val));
		}

		if ((val = (String)ex2Map.get("a")) != null) {
			setAccountName(val);
		}

		if ((val = (String)ex2Map.get("rpl")) != null) {
			setRealizedPl(val);
		}

		if ((val = (String) ex2Map.get("nl")) != null) {
			setNetLiquidation(val);
		}

		if ((val = (String)ex2Map.get("unl")) != null) {
			setUnrealizedNl(val);
		}

		if ((val = (String) ex2Map.get("el")) != null) {
			setExcessLiquidity(val);
		}

		if ((val = (String)ex2Map.get("mm")) != null) {
			setMarketMargin(val);
		}

		if ((val = (String)ex2Map.get("sm")) != null) {
			setSummaryValue(val);
		}

		if ((val = (String)ex2Map.get("idt")) != null) {
			setIdentifier(val);
		}

		if ((val = (String)ex2Map.get("gt")) != null) {
			setGainTotal(val);
		}

		if ((val = (String)ex2Map.get("gv")) != null) {
			setGrossValue(val);
		}

		if ((val = (String)ex2Map.get("foh")) != null) {
			setFundsOnHand(val);
		}

		if ((val = (String)ex2Map.get("fbpwr")) != null) {
			setForwardBuyingPower(val);
		}

		if ((val = (String)ex2Map.get("ubpwr")) != null) {
			setUsedBuyingPower(val);
		}

		if ((val = (String)ex2Map.get("TotalCashValue")) != null) {
			setTotalCashValue(val);
		}

		if ((val = (String)ex2Map.get("tcvr")) != null) {
			setTotalCashValueRate(val);
		}

		// The same "mv" value also feeds the secondary market value, so after an update with "mv"
		// both fields hold the same string.
		if ((val = (String)ex2Map.get("mv")) != null) {
			setMarketValueSecondary(val);
		}

		if ((val = (String)ex2Map.get("af")) != null) {
			// The single "af" value is handed to loadAccounts. That builds one Account2 per
			// summary key from it.
			loadAccounts(val);
		}

		Boolean binVal = null;
		// A null from BooleanParser.parse, including when "mi" is absent, leaves the margin flag
		// unchanged. Any non-null result overwrites it.
		if ((binVal = BooleanParser.parse((String)ex2Map.get("mi"))) != null) {
			setMarginEnabled(binVal);
		}

		if ((val = (String)ex2Map.get("ia")) != null) {
			// Setting an allocation id always marks the account as in an allocation too. The two
			// fields change together.
			setAllocationId(val);
			setInAllocation(true);
		}

		if (text.StringUtils.isNotEmpty((String)ex2Map.get("ro"))) {
			setReadOnly(true);
		}

		// Only the presence of the "t" key counts; its value is never read. The OR keeps an
		// earlier true.
		m_trading = m_trading || ex2Map.get("t") != null;
	}

	/**
	 * Account2.create decides whether an entry exists. A null result stores nothing and keeps any
	 * entry already held under accountId. A non-null one replaces it.
	 */
	public final void putAccount(String allocAccountsVal, String accountId) {
		Account2 acc = Account2.create(allocAccountsVal, accountId);
		if (acc != null) {
			m_accounts.put(accountId, acc);
		}
	}

	/**
	 * For each of the seven summaryKeys, putAccount is called with the same allocation value and
	 * that key as the account id. m_accounts therefore ends up with at most seven entries, one per
	 * key for which Account2.create returns non-null.
	 */
	public final void loadAccounts(String allocAccountsVal) {
		final AccountPortfolio fakeThis = this;
		summaryKeys.forEach(accId -> fakeThis.putAccount(allocAccountsVal, (String) accId));
	}

	public boolean isActive() {
		return m_active;
	}

	public boolean isTrading() {
		return m_trading;
	}

	public boolean isReadOnly() {
		return m_readOnly;
	}

	public String getGainTotal() {
		return m_gainTotal;
	}

	public String getMarketValue() {
		return m_marketValue;
	}

	/**
	 * Returns the live map, not a copy, through an unchecked conversion from the raw field type.
	 */
	public Map<String, Account2> getAccounts() {
		return m_accounts;
	}

	public String getSummaryValue() {
		return m_summaryValue;
	}

	public String getForwardBuyingPower() {
		return m_forwardBuyingPower;
	}

	public String getMarketMargin() {
		return m_marketMargin;
	}

	public String getGrossValue() {
		return m_grossValue;
	}

	public String getCashBalance() {
		return m_cashBalance;
	}

	public AccountPortfolio() {}

	/**
	 * Copies every field by plain assignment. m_accounts is the same map object in both instances,
	 * so putAccount on either one changes what the other sees. A field added to the class must
	 * also be added here, or copies will lose it.
	 */
	public AccountPortfolio(final AccountPortfolio org) {
		m_accountId= org.m_accountId;
		m_clientId = org.m_clientId;
		m_backupClientId = org.m_backupClientId;
		m_currency = org.m_currency;
		m_fullUpdatePl = org.m_fullUpdatePl;
		m_uplPercent = org.m_uplPercent;
		m_dayPl = org.m_dayPl;
		m_unrealizedDayPl = org.m_unrealizedDayPl;
		m_prevDayPl = org.m_prevDayPl;
		m_position = org.m_position;
		m_fundPosition = org.m_fundPosition;
		m_marketValue = org.m_marketValue;
		m_avgPrice = org.m_avgPrice;
		m_cashBalance = org.m_cashBalance;
		m_summaryValue = org.m_summaryValue;
		m_marketMargin = org.m_marketMargin;
		m_excessLiquidity = org.m_excessLiquidity;
		m_netLiquidation = org.m_netLiquidation;
		m_unrealizedNl = org.m_unrealizedNl;
		m_realizedPl = org.m_realizedPl;
		m_identifier = org.m_identifier;
		m_gainTotal = org.m_gainTotal;
		m_grossValue = org.m_grossValue;
		m_accountName = org.m_accountName;
		m_active = org.m_active;
		m_marginEnabled = org.m_marginEnabled;
		m_trading = org.m_trading;
		m_fundsOnHand = org.m_fundsOnHand;
		m_forwardBuyingPower = org.m_forwardBuyingPower;
		m_inAllocation = org.m_inAllocation;
		m_allocationId = org.m_allocationId;
		m_usedBuyingPower = org.m_usedBuyingPower;
		m_totalCashValue = org.m_totalCashValue;
		m_totalCashValueRate = org.m_totalCashValueRate;
		m_marketValueSecondary = org.m_marketValueSecondary;
		m_accounts = org.m_accounts;
		m_readOnly = org.m_readOnly;
	}

	public String getAccountId() {
		return m_accountId;
	}
}
