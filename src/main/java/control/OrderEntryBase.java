package control;

import app.study.ChartSettings;
import messages.BaseRequest;
import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.contracts.SecType;
import resources.AppStrings;
import text.StringUtils;

/**
 * Adapter around the platform independent {@link Record2}.
 */

public abstract class OrderEntryBase {

	/*-------------------------*/

	// declarations
	/*-------------------------*/

	public volatile BaseRequest current;
	/**
	 * snapshot and baseline are always replaced by new objects rather than merged in place. A
	 * reader therefore sees either the old or the new request, never a half-merged one.
	 */
	public volatile BaseRequest snapshot;
	public volatile BaseRequest baseline;
	public final Record2 delegate;
	public final text.Logger adapter;
	public final String name;
	public String displayName;
	public int position;


	/*-------------------------*/

	// constructors
	/*-------------------------*/
	public OrderEntryBase(ConidExchange conid, String name) {
		this.current = new BaseRequest("i");
		this.snapshot = new BaseRequest("i");
		this.baseline = new BaseRequest("i");
		this.name = name;
		// These abstract calls run inside the constructor, before any subclass fields are
		// initialized.
		delegate = createDelegate(conid);
		adapter = new utils.Logger(getTypeName());

	}

	/*-------------------------*/

	// methods
	/*-------------------------*/
	/**
	 * @param conid
	 * @return the record this entry delegates to
	 */
	public abstract Record2 createDelegate(ConidExchange conid);

	/** The code of the contract's security type; null while it is unknown. */
	public String getSecType() {
		return delegate.getSecurityType() == null ? null : delegate.getSecurityType().getCode();
	}


	/**
	 * Get the text of a field in the baseline.
	 *
	 * @param positionOnRow position of the value
	 * @return {@link String} of the field in the baseline
	 */
	public String getBaselineText(int positionOnRow) {
		// This text comes from baseline and getSnapshotText's from snapshot. If the text is empty, the
		// delegate's describeCode is used instead.
		String text = baseline.getText(positionOnRow);
		return (StringUtils.isEmpty(text)) ? delegate.describeCode(positionOnRow) : text;
	}

	/**
	 * Get the text of a field in the snapshot.
	 *
	 * @param positionOnRow position of the value
	 * @return {@link String} of the field in the snapshot
	 */
	public String getSnapshotText(int positionOnRow) {
		String text = snapshot.getText(positionOnRow);
		return (StringUtils.isEmpty(text)) ? delegate.describeCode(positionOnRow) : text;
	}

	public boolean isLive() {
		return delegate.isActive();
	}

	public String getAccount() {
		return delegate.getDetailsTitle();
	}

	public String getExpiry() {
		return delegate.getDetailsCategory();
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getStatus() {
		return delegate.getDetailsSector();
	}

	/**
	 * A nice name we can log
	 *
	 * @return the type name
	 */
	public abstract String getTypeName();

	public String getMarket() {
		return delegate.getContractMonth();
	}

	public void setRoute(String market) {
		delegate.setContractMonth(market);
	}

	/**
	 * Apply the update to the current {@link BaseRequest}
	 *
	 * @param update
	 * @param dataChanges reported data update
	 */
	public void applyChanges(BaseRequest update, MktDataChangesSet dataChanges) {
		// current is merged in place, and dataChanges collects what changed.
		current.merge(update, Boolean.FALSE, dataChanges);
		// The last price (LAST_PRICE) is the text that the row's last column shows.
		String last = app.tagging.FieldTags.LAST_PRICE.getString(update);
		if (last != null) {
			displayName = last;
		}
		// Copies are made only when something changed.
		if (!dataChanges.isEmpty()) {
			// also update the new snapshot, essentially a memento
			snapshot = new BaseRequest(current);
			// The baseline is merged into a copy with no change sink, then swapped in as a whole.
			BaseRequest c = new BaseRequest(baseline);
			c.merge(update, Boolean.FALSE, null);
			baseline = c;

		}
	}

	public void setTimestamp(Long presentTime) {
		delegate.setFlags(presentTime);
	}

	public Boolean getDefaultFlag() {
		return null;
	}

	public void setSecurityTypeCode(String value) {
		delegate.setSecurityTypeCode(value);
	}

	public String getOrderId() {
		return delegate.getSymbol();
	}

	public String getName() {
		return name;
	}

	public void setAlias(String alias) {
		delegate.setLinkageSpec(alias);
	}

	public int getPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPositionValue(int position) {
		this.position = position;
	}

	public String getSecurityTypeCode() {
		// While SecType.isFeatureReady() holds, the crypto code is returned no matter what the
		// delegate holds; getSecurityType does the same.
		return (SecType.isFeatureReady() ? SecType.CRYPTO.getCode() : delegate.getSecurityTypeCode());
	}

	public String getClientId() {
		return delegate.getDetailsPrimary();
	}

	public String getDisplayNameOrDefault() {
		// The default name is used only when live and the name is empty; otherwise displayName is
		// returned even if null.
		return isLive() && StringUtils.isEmpty(displayName) ? AppStrings.getString(AppStrings.DEFAULT_DISPLAY_NAME)
				: displayName;
	}

	public boolean isPending() {
		return delegate.isFrozen();
	}

	/** The contract's details as its delegate holds them; null before they arrive. */
	public ContractDetails getContractDetails() {
		return delegate.getDetails();
	}

	/** Trading the contract is restricted for this user (RESTRICTED). */
	public boolean isRestrictedContract() {
		return app.tagging.FieldTags.RESTRICTED.isTrue(current);
	}

	/**
	 * @return the {@link SecType} of the record
	 */
	public SecType getSecurityType() {
		return SecType.isFeatureReady() ? SecType.CRYPTO : delegate
				.getSecurityType();
	}

	/**
	 * @return the underlying {@link ConidExchange}
	 */
	public ConidExchange getContractSpec() {
		return delegate.getContract();
	}

	/** The contract as conid@exchange. */
	public ConidExchange getConidEx() {
		return getContractSpec();
	}

	public boolean isActive() {
		return delegate.isSnapshot();
	}

	public String getExchangeCode() {
		return delegate.getDescription();
	}

	public String getClearingCode() {
		return delegate.getNote();
	}

	public void setOwner(String note) {
		delegate.setNote(note);
	}

	public String getOwner() {
		return delegate.getDetailsCode();
	}


	/**
	 * Clears the memory and cascades the event to {@link #delegate}.
	 * 
	 * @param waive also clear the baseline
	 */
	public void reset(boolean waive) {
		// reset defaults
		this.displayName = null;
		// current and snapshot are always cleared.
		this.position = 0;

		// trades
		current = new BaseRequest("i");
		snapshot = new BaseRequest("i");

		// and most static
		if (waive) baseline = new BaseRequest("i");

		// The delegate is reset last, with the same flag.
		delegate.reset(waive);
	}

	/**
	 * @return a new {@link MktDataChangesSet}
	 */
	public MktDataChangesSet getChangeSet() {
		return delegate.newUpdateSink();
	}

	public String getOrderRef() {
		return delegate.getDetailsLotSize();
	}

	public String getContractKey() {
		return delegate.getRequestKey();
	}

	public String getSymbolName() {
		return delegate.getDisplayName();
	}

	public void setSymbolName(String symbolName) {
		delegate.setDisplayName(symbolName);
	}

	public String getLocation() {
		return delegate.getExchange();
	}

	public void setLocation(String location) {
		delegate.setExchange(location);
	}

	public String getTag() {
		return delegate.getPrimaryExchange();
	}

	public String getNote() {
		return delegate.getCurrency();
	}

	/** The contract's currency (as getNote). */
	public String getCurrency() {
		return delegate.getCurrency();
	}

	public String getSymbol() {
		return delegate.getDetailsMultiplier();
	}

	/** The contract's description as the market data gave it (DESCRIPTION); null before. */
	public String getDescription() {
		return app.tagging.FieldTags.DESCRIPTION.getString(current);
	}

	public String getLocalSymbol() {
		return delegate.getDetailsRoot();
	}

	public boolean isNegative() {
		ContractDetails price = getPrice();
		// Negative when the delegate's primary detail is "-" or the details' sign is "-". Null
		// details count only through the first test.
		return (StringUtils.isEqual("-", delegate.getDetailsPrimary())
				|| price != null && StringUtils.isEqual("-", price.getSign()));
	}

	/**
	 * @return {@link ChartSettings}
	 */
	public ChartSettings getStreamInfo() {
		return delegate.getLinkage();
	}

	public String getSecondaryTag() {
		return delegate.getResolvedSymbol();
	}

	/**
	 * @return the {@link ContractDetails}
	 */
	public ContractDetails getPrice() {
		return delegate.getDetails();
	}

	/**
	 * @return the {@link ContractDetails}
	 */
	public ContractDetails getSpread() {
		// Unlike getPrice, this goes through ensureDetails.
		return delegate.ensureDetails();
	}

	/**
	 * @param value the {@link ContractDetails} to set
	 */
	public void setPrice(ContractDetails value) {
		delegate.setDetails(value);
	}
}
