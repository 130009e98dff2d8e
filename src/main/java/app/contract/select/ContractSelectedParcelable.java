/*
 * Carries a selected contract between screens as a Parcelable and answers OrderInfoProvider
 * queries about it. The wrapped QuotePersistentItem supplies the contract id and the raw fields.
 * getDetails builds a SymbolInfo from those fields once and keeps it, and getCode, getSecType and
 * contractInfo all read through it. toRecord, and record, persistentSymbol and underlying through
 * it, ask the ConnectionController singleton for a new record on every call. fromPosition,
 * fromRecord and fromBundle build instances from positions, records and bundle extras.
 */
package app.contract.select;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.contracts.ConidExchange;
import app.contracts.SecType;
import app.contracts.SymbolInfo;

import contracts.QuotePersistentItem;

import control.ConnectionController;
import control.OrderInfoProvider;
import control.Record;

import portfolio.PositionRecord;

import text.StringUtils;

public class ContractSelectedParcelable implements Parcelable, OrderInfoProvider {

    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<ContractSelectedParcelable> CREATOR = new Parcelable.Creator<ContractSelectedParcelable>() {

        @Override
        public ContractSelectedParcelable createFromParcel(Parcel parcel) {
            return new ContractSelectedParcelable(parcel);
        }

        @Override
        public ContractSelectedParcelable[] newArray(int i) {
            return new ContractSelectedParcelable[i];
        }
    };
    public SymbolInfo contractDetails;
    public final QuotePersistentItem quoteItem;
    /**
     * Holds the second constructor argument. fromPosition stores an account string here, and
     * getAccount returns it.
     */
    public String symbol;

    @Override
    public String getAccount() {
        return getSymbol();
    }

    @Override
    public ConidExchange getContractSpec() {
        return getContract();
    }

    @Override
    public String getCode() {
        // Reads the sec type from the cached details. An instance built with ContractDetails
        // therefore reports the quote item's sec type as it was copied at construction.
        return getDetails().getSecType();
    }

    public String getItemName() {
        return this.quoteItem.getConIdExSymbol();
    }

    public ConidExchange getContract() {
        return this.quoteItem.getConIdEx();
    }

    /** The contract as records are made for it (ConnectionController.createRecord). */
    public ConidExchange getConid() {
        return getContract();
    }

    /** The contract's encoded conid@exchange (legs included), as records and screen arguments key it. */
    public String conidExch() {
        return getContract().encode();
    }

    public ConidExchange conidExchange() {
        return getContract();
    }

    /** The sec type code of the details, as getCode gives it. */
    public String getSecType() {
        return getCode();
    }

    public SymbolInfo contractInfo() {
        return getDetails();
    }

    public SymbolInfo getDetails() {
        // Built on the first call and reused after that. When the ContractDetails constructor has
        // already set it, that value is returned instead. The first field is the display text, or
        // the underlying when the display text is empty.
        if (this.contractDetails == null) {
            String displayText = this.quoteItem.getDisplayText();
            this.contractDetails = new SymbolInfo(StringUtils.isNotEmpty(displayText) ? displayText : this.quoteItem.getUnderlying(), this.quoteItem.getDescription1(), this.quoteItem.getDescription2(), this.quoteItem.getCustomName(), this.quoteItem.getSubtitle(), this.quoteItem.getSecType(), this.quoteItem.getDescription3(), this.quoteItem.getDescription4(), this.quoteItem.getTag(), this.quoteItem.getConIdEx(), this.quoteItem.getExchange(), this.quoteItem.isFlagged(), this.quoteItem.isStarred());
        }
        return this.contractDetails;
    }

    @Override
    public String toString() {
        return "ContractSelectedParcelable[quoteItem=" + this.quoteItem + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ContractSelectedParcelable(Parcel parcel) {
        // Reads the quote item, then the symbol, then the exchange, matching writeToParcel.
        // Changing the order on one side without the other shifts every field.
        this.quoteItem = new QuotePersistentItem(parcel.readString());
        this.symbol = StringUtils.notNull(parcel.readString());
        this.exchange = StringUtils.notNull(parcel.readString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Both string fields pass through notNull when written and again when read back.
        parcel.writeString(this.quoteItem.serialize());
        parcel.writeString(StringUtils.notNull(this.symbol));
        parcel.writeString(StringUtils.notNull(this.exchange));
    }

    public static ContractSelectedParcelable fromIntent(Intent intent) {
        return fromBundle(intent.getExtras());
    }

    /** The contract's underlying, as its record's details give it; null when they name none. */
    public ConidExchange underlying() {
        String conidEx = toRecord().underlyingConidEx();
        // A record with no underlying gives null rather than an empty ConidExchange.
        return conidEx == null ? null : new ConidExchange(conidEx);
    }

    /** The contract's record: its symbol fields (underlying, sec type, expiry, strike, right, multiplier, trading class). */
    public Record persistentSymbol() {
        return toRecord();
    }

    public Record record() {
        return toRecord();
    }

    public Record toRecord() {
        // Creates a new record on each call, deriving the sec type with SecType.fromCode from the
        // details' code.
        return ConnectionController.getInstance().createRecordWithSession(getContractSpec(), SecType.fromCode(getCode()), "0");
    }

    /**
     * Holds the third constructor argument. For a sub-position, fromPosition puts the parent
     * position's conid here; otherwise it puts null. Both getExchange and getPosition return this
     * field.
     */
    public String exchange;

    public String getExchange() {
        return this.exchange;
    }

    /** The position whose leg this contract is: the value fromPosition keeps for a sub-position. */
    public String getPosition() {
        return this.exchange;
    }

    public ContractSelectedParcelable(QuotePersistentItem quotePersistentItem) {
        this(quotePersistentItem, (String) null);
    }

    public ContractSelectedParcelable(QuotePersistentItem quotePersistentItem, String str) {
        this(quotePersistentItem, str, (String) null);
    }

    public ContractSelectedParcelable(QuotePersistentItem quotePersistentItem, String str, String str2) {
        this.quoteItem = quotePersistentItem;
        this.symbol = str;
        this.exchange = str2;
    }

    /** The quote item with its record's contract details as the symbol info (symbol, industry, category, exchange, sector). */
    public ContractSelectedParcelable(QuotePersistentItem quotePersistentItem, app.contracts.ContractDetails details) {
        // Chains with a null symbol and exchange. When details are null the SymbolInfo is left for
        // getDetails to build lazily.
        this(quotePersistentItem, (String) null);
        if (details != null) {
            this.contractDetails = new SymbolInfo(details.getSymbol(), details.getIndustry(), details.getCategory(), details.getExchange(), null,
                    quotePersistentItem.getSecType(), details.getSector(), null, null, quotePersistentItem.getConIdEx(), details.getSymbol(), false, true);
        }
    }

    public String getSymbol() {
        return this.symbol;
    }

    public static ContractSelectedParcelable fromPosition(PositionRecord positionRecord) {
        // For a sub-position, both the account and the third argument come from the parent: its
        // alt account and its conid. A top-level position uses its own alt account and passes
        // null.
        return new ContractSelectedParcelable(new QuotePersistentItem.Builder(new ConidExchange(positionRecord.getConid())).withUnderlying(positionRecord.getTradingClass()).withExchange(positionRecord.getOriginCode()).withSecType(positionRecord.getType()).withSymbol(positionRecord.getFormattedValue()).withDisplayText(positionRecord.getTradingClass()).withDescriptions(positionRecord.getDisplayKey(), positionRecord.getCurrencyType(), positionRecord.getSecurityType(), positionRecord.getIssuer()).withCustomName(positionRecord.getAlias()).withExtra(positionRecord.getSource()).withTag(positionRecord.getCountryCode()).withFlagged(positionRecord.isClosed()).build(), positionRecord.isSubPosition() ? positionRecord.getParent().getAltAccount() : positionRecord.getAltAccount(), positionRecord.isSubPosition() ? positionRecord.getParent().getConid() : null);
    }

    public static ContractSelectedParcelable fromBundle(Bundle bundle) {
        // Expects the instance under the "atws.contractdetails.data" key; if that entry is
        // missing, getParcelable gives null.
        return (ContractSelectedParcelable) bundle.getParcelable("atws.contractdetails.data");
    }

    public static ContractSelectedParcelable fromRecord(Record record) {
        // Uses the one-argument constructor, so symbol and exchange stay null.
        return new ContractSelectedParcelable(new QuotePersistentItem.Builder(record.getConidExchange()).withUnderlying(record.getUnderlying()).withExchange(record.getExchange()).withSecType(record.getType()).withSymbol(record.getSymbol()).withDisplayText(record.getUnderlying()).withDescriptions(record.getDescription1(), record.getDescription2(), record.getDescription3(), record.getDescription4()).withCustomName(record.getCustomName()).withSubtitle(record.getSubtitle()).withStarred(record.isStarred()).withExtra(record.getExtra()).withTag(record.getTag()).withFlagged(record.isClosed()).build());
    }

    public QuotePersistentItem getQuoteItem() {
        return this.quoteItem;
    }
}
