/*
 * Holds one watchlist quote row: its contract identity (a conidex plus its JSON form),
 * descriptions, names and flags, and converts it to and from a keyed MessageHolder string. Items
 * come from the nested Builder, from a serialized string, or from a JSON row object through
 * fromJson. Each path derives the JSON form, row type and storage key once; those fields are
 * final, so they never change afterwards. updateFrom merges non-empty values from a live quote
 * record, and buildLabel and buildTitle choose display text from those fields by security type.
 * Equality and hashing depend only on the conidex.
 */
package contracts;

import android.content.Context;

import atws.shared.util.BaseUIUtil;

import fenlemex.WatchlistStorageMessage;

import control.ConnectionController;
import control.DataProvider;
import control.Record2;
import control.Record;

import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.contracts.SecType;

import org.json.JSONException;
import org.json.JSONObject;

import persistence.MessageHolder;
import persistence.PersistentItem;

import text.StringUtils;

import utils.DescriptionFormatter;
import utils.ErrorLogger;

public class QuotePersistentItem implements PersistentItem, DataProvider {
   /**
    * Copies the builder values, then fills in derived state. secType is assigned before
    * setDescription1 runs, so the updateFallbackName call inside it sees the security type.
    * conIdEx is also assigned first, so the formatting check sees the builder's conidex.
    * expiryType is not carried by the Builder, so it starts at 0.
    */
   public QuotePersistentItem(QuotePersistentItem.Builder builder) {
      this.pinned = false;
      this.rowIndex = -1;
      this.conIdEx = QuotePersistentItem.Builder.getConIdEx(builder);
      this.underlying = QuotePersistentItem.Builder.getUnderlying(builder);
      this.exchange = QuotePersistentItem.Builder.getExchange(builder);
      this.secType = QuotePersistentItem.Builder.getSecType(builder);
      this.securityType = SecType.fromCode(this.secType);
      this.symbol = QuotePersistentItem.Builder.getSymbol(builder);
      this.displayText = QuotePersistentItem.Builder.getDisplayText(builder);
      this.setDescription1(QuotePersistentItem.Builder.getDescription1(builder));
      this.description2 = QuotePersistentItem.Builder.getDescription2(builder);
      this.description3 = QuotePersistentItem.Builder.getDescription3(builder);
      this.description4 = QuotePersistentItem.Builder.getDescription4(builder);
      this.customName = QuotePersistentItem.Builder.getCustomName(builder);
      this.subtitle = QuotePersistentItem.Builder.getSubtitle(builder);
      this.starred = QuotePersistentItem.Builder.isStarred(builder);
      this.tag = QuotePersistentItem.Builder.getTag(builder);
      this.extra = QuotePersistentItem.Builder.getExtra(builder);
      String json;
      // A JSON given to the builder wins, even an empty one. A null JSON is built from the
      // conidex, and a null row type is then read back from whichever JSON results, so the storage
      // key always has both inputs.
      if(QuotePersistentItem.Builder.getConIdExJson(builder) != null) {
         json = QuotePersistentItem.Builder.getConIdExJson(builder);
      } else {
         json = buildConIdExJson((String)null, this.conIdEx);
      }

      this.conIdExJson = json;
      WatchlistStorageMessage.WatchlistRowType type;
      if(QuotePersistentItem.Builder.getRowType(builder) != null) {
         type = QuotePersistentItem.Builder.getRowType(builder);
      } else {
         type = WatchlistStorageMessage.rowTypeFromJson(this.conIdExJson);
      }

      this.rowType = type;
      this.storageKey = WatchlistStorageMessage.createStorageKey(this.rowType, this.conIdExJson);
      this.flagged = QuotePersistentItem.Builder.isFlagged(builder);
   }

   /**
    * Wraps a conidex in an otherwise empty Builder, so the JSON form and row type are derived from
    * the conidex alone.
    */
   public QuotePersistentItem(ConidExchange conIdEx) {
      this(new QuotePersistentItem.Builder(conIdEx));
   }

   /**
    * Rebuilds an item from a string produced by serialize. The parsed message is kept in
    * this.message, and serialize later clears and reuses it.
    */
   public QuotePersistentItem(String serialized) {
      this.pinned = false;
      this.rowIndex = -1;
      this.message = this.createMessage(serialized);
      // The parameter is reused to hold the stored conidex string; when that string is non-empty
      // it is parsed directly.
      serialized = this.message.getString(KEY_CONID_EX);
      if(StringUtils.isNotEmpty(serialized)) {
         this.conIdEx = new ConidExchange(serialized);
      } else {
         // When the conidex string is empty, the conidex is rebuilt from the separate conid and
         // exchange entries. A conid that fails to parse becomes Integer.MAX_VALUE, the same value
         // getConIdExCode reports for an empty conidex.
         int conid;
         try {
            conid = this.message.getInt(KEY_CONID_EX_TYPE);
         } catch (NumberFormatException ignored) {
            conid = Integer.MAX_VALUE;
         }

         // The entry under KEY_CONID_EX_JSON is the exchange text that serialize writes there, not
         // JSON.
         this.conIdEx = new ConidExchange(conid, this.message.getString(KEY_CONID_EX_JSON));
      }

      this.underlying = this.message.getString(KEY_UNDERLYING);
      this.exchange = this.message.getString(KEY_EXCHANGE);
      this.secType = this.message.getString(KEY_SEC_TYPE);
      this.securityType = SecType.fromCode(this.secType);
      this.symbol = this.message.getString(KEY_SYMBOL);
      this.displayText = this.message.getString(KEY_DISPLAY_TEXT);
      // Assigned directly rather than through setDescription1, so the saved text is kept as it was
      // and does not pass through DescriptionFormatter again.
      this.description1 = this.message.getString(KEY_DESCRIPTION1);
      this.description2 = this.message.getString(KEY_DESCRIPTION2);
      this.customName = this.message.getString(KEY_CUSTOM_NAME);
      this.subtitle = this.message.getString(KEY_SUBTITLE);
      this.starred = this.message.getBoolean(KEY_STARRED);
      this.description3 = this.message.getString(KEY_DESCRIPTION3);
      this.description4 = this.message.getString(KEY_DESCRIPTION4);
      this.tag = this.message.getString(KEY_TAG);
      this.expiryType = this.message.getInt(KEY_EXPIRY_TYPE);
      this.extra = this.message.getString(KEY_EXTRA);
      this.flagged = this.message.getBoolean(KEY_FLAGGED);
      // The stored JSON wins; an empty one is rebuilt from the conidex parsed above, and the row
      // type is read from whichever JSON results.
      this.conIdExJson = buildConIdExJson(this.message.getString(KEY_CONIDEX_JSON), this.conIdEx);
      this.rowType = WatchlistStorageMessage.rowTypeFromJson(this.conIdExJson);
      this.storageKey = WatchlistStorageMessage.createStorageKey(this.rowType, this.conIdExJson);
      // Runs last because it needs both secType and description1, which are read above.
      this.updateFallbackName();
   }

   /**
    * Shared counter for getOrCreateLocalId, starting at 1 for all instances.
    */
   public static int nextLocalId = 1;
   /**
    * Keys of the entries in the serialized message. Their numbers are part of the stored format:
    * renumbering a key makes previously saved strings deliver that value to another field.
    */
   public static final Integer KEY_CONID_EX_TYPE = new Integer(1);
   /**
    * Despite its name, this key holds the conidex exchange text written by serialize.
    */
   public static final Integer KEY_CONID_EX_JSON = new Integer(2);
   public static final Integer KEY_UNDERLYING = new Integer(3);
   public static final Integer KEY_EXCHANGE = new Integer(4);
   public static final Integer KEY_SEC_TYPE = new Integer(5);
   public static final Integer KEY_SYMBOL = new Integer(6);
   public static final Integer KEY_DISPLAY_TEXT = new Integer(7);
   public static final Integer KEY_DESCRIPTION1 = new Integer(8);
   public static final Integer KEY_DESCRIPTION2 = new Integer(9);
   public static final Integer KEY_CUSTOM_NAME = new Integer(10);
   public static final Integer KEY_DESCRIPTION3 = new Integer(11);
   public static final Integer KEY_DESCRIPTION4 = new Integer(12);
   public static final Integer KEY_TAG = new Integer(13);
   public static final Integer KEY_CONID_EX = new Integer(14);
   public static final Integer KEY_EXPIRY_TYPE = new Integer(15);
   /**
    * Holds the full conIdExJson; this is a different key from KEY_CONID_EX_JSON.
    */
   public static final Integer KEY_CONIDEX_JSON = new Integer(16);
   public static final Integer KEY_EXTRA = new Integer(17);
   public static final Integer KEY_FLAGGED = new Integer(18);
   public static final Integer KEY_SUBTITLE = new Integer(19);
   public static final Integer KEY_STARRED = new Integer(20);
   /**
    * Set only by updateFrom, and not written by serialize.
    */
   public String altName;
   /**
    * The item's identity: equals and hashCode use only this field.
    */
   public final ConidExchange conIdEx;
   public final String conIdExJson;
   public String customName;
   public String description1;
   public String description2;
   public String description3;
   public String description4;
   public String displayText;
   /**
    * Written by serialize, the string constructor, updateFrom and setExpiryType; items made by the
    * Builder start at 0.
    */
   public int expiryType;
   public String exchange;
   public String extra;
   /**
    * Label source for futures while the subscription manager is disabled. It is filled lazily by
    * updateFallbackName or taken from a record, and serialize does not write it.
    */
   public String fallbackName;
   public boolean flagged;
   public String localId;
   /**
    * Reused across serialize calls. It stays null for Builder-made items until the first
    * serialize.
    */
   public MessageHolder message;
   /**
    * -1 until setRowIndex is called.
    */
   public int rowIndex;
   public final WatchlistStorageMessage.WatchlistRowType rowType;
   /**
    * secType holds the code and securityType its parsed form. The constructors, setSecType and
    * updateFrom assign both together, so change them as a pair.
    */
   public String secType;
   public SecType securityType;
   /**
    * Derived once from rowType and conIdExJson, which are both final, so the key cannot change
    * after construction.
    */
   public final String storageKey;
   public boolean starred;
   public String subtitle;
   public String symbol;
   public String tag;
   public String underlying;
   /**
    * Runtime-only state; serialize does not write it.
    */
   public boolean pinned;

   /**
    * Reads the row type from the object. Only a CONIDEX row yields a conidex, taken from the entry
    * named by that type's parameter name; every other type gets ConidExchange.EMPTY. The whole
    * object is kept as the JSON form and the type is passed explicitly, so the constructor derives
    * neither.
    */
   public static QuotePersistentItem fromJson(JSONObject object) {
      WatchlistStorageMessage.WatchlistRowType type = WatchlistStorageMessage.rowTypeOf(object);
      ConidExchange conIdEx = type == WatchlistStorageMessage.WatchlistRowType.CONIDEX
              ? new ConidExchange(object.optString(type.jsonParamName()))
              : ConidExchange.EMPTY;
      return new QuotePersistentItem.Builder(conIdEx).withConIdExJson(object.toString()).withRowType(type).build();
   }

   /**
    * Returns null for a null record. Otherwise it starts from the contract details' underlying.
    * Stocks switch to description1 when that is present, futures and forex always take
    * description1, and individual options append a space and description2. Other types keep the
    * underlying. Example: an option with underlying "ABC" and description2 "Jan 50 Call" gives
    * "ABC Jan 50 Call".
    */
   public static String labelFor(Record record) {
      String label = null;
      if (record == null) {
         return null;
      }
      if (record.getContractDetails() != null) {
         label = record.getContractDetails().getUnderlying();
      }
      SecType secType = SecType.fromCode(record.getSecType());
      if (SecType.STOCK == secType) {
         if (record.getDescription1() != null) {
            label = record.getDescription1();
         }
      } else if (SecType.FUTURES != secType && SecType.FOREX != secType) {
         if (SecType.INDIVIDUAL_OPTION == secType) {
            label = label + " " + record.getDescription2();
         }
      } else {
         label = record.getDescription1();
      }
      return label;
   }

   /**
    * A non-null subtitle overrides everything else. Otherwise Record2.chooseValue receives two
    * values: the conidex exchange (or "" without a conidex) and a second value. That second value
    * is the custom name, else "SMART" when smartIfEmpty is set, else "".
    */
   public String buildTitle(boolean smartIfEmpty) {
      String base = this.conIdEx != null
              ? this.conIdEx.getExchange()
              : "";
      String suffix = "";
      if(StringUtils.isNotEmpty(this.customName)) {
         suffix = this.customName;
      } else if (smartIfEmpty) {
         suffix = "SMART";
      }

      if (this.subtitle == null) {
         return Record2.chooseValue(base, suffix);
      }
      return this.subtitle;
   }

   // Falls back to a JSON object holding the conidex when no JSON was given.
   public static String buildConIdExJson(String paramConIdExJson, ConidExchange paramConIdEx) {
      // A null or empty JSON is replaced by an object that maps the CONIDEX parameter name to
      // conIdEx.toString(), or to "" for a null conidex. A JSONException is only logged, and the
      // object as built so far is still returned.
      if (StringUtils.isEmpty(paramConIdExJson)) {
         JSONObject object = new JSONObject();
         try {
            WatchlistStorageMessage.WatchlistRowType type = WatchlistStorageMessage.WatchlistRowType.CONIDEX;
            String paramName = type.jsonParamName();
            if (paramConIdEx != null) {
               paramConIdExJson = paramConIdEx.toString();
            } else {
               paramConIdExJson = "";
            }

            object.put(paramName, paramConIdExJson);
         } catch(JSONException e) {
            ErrorLogger.log(e);
         }
         paramConIdExJson = object.toString();
      }
      return paramConIdExJson;
   }

   /**
    * Shared by the string constructor and serialize; serialize passes null when no message exists
    * yet.
    */
   public final MessageHolder createMessage(String serialized) {
      return new MessageHolder(serialized);
   }

   /**
    * Skips null and empty values, so their keys are left out of the encoded message.
    */
   public final void putIfNotEmpty(Object key, String value) {
      if (StringUtils.isNotEmpty(value)) {
         this.message.put(key, value);
      }

   }

   /**
    * Fills the fallback only while it is empty and the subscription manager is disabled. A name
    * that is already set, including one taken from a record, is kept even when secType or
    * description1 later change.
    */
   public final void updateFallbackName() {
      if (StringUtils.isEmpty(this.fallbackName) && !ConnectionController.getInstance().getSubscriptionManager().isEnabled()) {
         this.fallbackName = DescriptionFormatter.buildFallbackName(this.secType, this.description1);
      }

   }

   public ConidExchange getConIdEx() {
      return this.conIdEx;
   }

   /**
    * Integer.MAX_VALUE means no conidex, matching the value the string constructor uses for an
    * unparseable conid.
    */
   public int getConIdExCode() {
      return !ConidExchange.isNullOrEmpty(this.conIdEx)
              ? this.conIdEx.getConid()
              : Integer.MAX_VALUE;
   }

   public String getConIdExJson() {
      return this.conIdExJson;
   }

   public String getConIdExSymbol() {
      return this.conIdEx.getSymbol();
   }

   public String getCustomName() {
      return this.customName;
   }

   public void setCustomName(String customName) {
      this.customName = customName;
   }

   public String getDescription1() {
      return this.description1;
   }

   /**
    * Formats the text only when a non-null conidex requires it, then retries the fallback name,
    * which depends on description1.
    */
   public void setDescription1(String description1) {
      String label = this.conIdEx != null && this.conIdEx.requiresDescriptionFormat()
              ? DescriptionFormatter.format(description1)
              : description1;
      this.description1 = label;
      this.updateFallbackName();
   }

   public String getDescription2() {
      return this.description2;
   }

   public String getDescription3() {
      return this.description3;
   }

   public String getDescription4() {
      return this.description4;
   }

   /**
    * Uses buildLabel with description2 appended for individual options.
    */
   public String getDisplayLabel() {
      return this.buildLabel(true);
   }

   public String getDisplayText() {
      return this.displayText;
   }

   public void setDisplayText(String displayText) {
      this.displayText = displayText;
   }

   /**
    * Uses buildTitle with "SMART" as the fallback when there is no custom name.
    */
   public String getDisplayTitle() {
      return this.buildTitle(true);
   }

   /**
    * DataProvider view: the context is the parsed security type, and the descriptor is the
    * conidex.
    */
   @Override
   public SecType getContext() {
      return this.securityType;
   }

   @Override
   public ConidExchange getDescriptor() {
      return this.conIdEx;
   }

   public int getExpiryType() {
      return this.expiryType;
   }

   public void setExpiryType(int expiryType) {
      this.expiryType = expiryType;
   }

   public String getExtra() {
      return this.extra;
   }

   /**
    * Falls back to the underlying only when description1 is null; an empty description1 is still
    * returned.
    */
   public String getLabelOrUnderlying() {
      String body = this.description1;
      if (body == null) {
         body = this.underlying;
      }
      return body;
   }

   public String getLocalId() {
      return this.localId;
   }

   // Assigns a process-wide sequential id on first use.
   public String getOrCreateLocalId() {
      String localId = this.getLocalId();
      if (StringUtils.isEmpty(localId)) {
         // Post-increment: the first item gets "1" and the counter moves to 2.
         int nextLocalId = QuotePersistentItem.nextLocalId++;
         localId = "" + nextLocalId;
         this.localId = localId;
      }
      return localId;
   }

   public int getRowIndex() {
      return this.rowIndex;
   }

   public void setRowIndex(int rowIndex) {
      this.rowIndex = rowIndex;
   }

   public String getSecType() {
      return this.secType;
   }

   /**
    * Keeps the code and its parsed type together, then retries the fallback name, which depends on
    * secType.
    */
   public void setSecType(String paramSecType) {
      this.secType = paramSecType;
      this.securityType = SecType.fromCode(paramSecType);
      this.updateFallbackName();
   }

   public WatchlistStorageMessage.WatchlistRowType getRowType() {
      return this.rowType;
   }

   public String getStorageKey() {
      return this.storageKey;
   }

   public String getSubtitle() {
      return this.subtitle;
   }

   public String getSymbol() {
      return this.symbol;
   }

   public String getTag() {
      return this.tag;
   }

   public void setTag(String tag) {
      this.tag = tag;
   }

   public String getUnderlying() {
      return this.underlying;
   }

   public String underlyingName() {
      return getUnderlying();
   }

   public String symbolName() {
      return getSymbol();
   }

   public void setUnderlying(String underlying) {
      this.underlying = underlying;
   }

   /**
    * True unless SecType reports the code as unknown.
    */
   public boolean hasSecType() {
      return !SecType.isUnknownCode(this.secType);
   }

   public boolean isFlagged() {
      return this.flagged;
   }

   /** The company the row names: its first description line. */
   public String companyName() {
      return getDescription1();
   }

   /** A quote item keeps no currency: none. */
   public String currency() {
      return null;
   }

   /** The row is flagged (event contracts are). */
   public boolean isEventContract() {
      return isFlagged();
   }

   public boolean isPinned() {
      return this.pinned;
   }

   public void setPinned(boolean pinned) {
      this.pinned = pinned;
   }

   public boolean isStarred() {
      return this.starred;
   }

   /** The item names a valid contract (its conid@exchange). */
   public boolean isValid() {
      return conIdEx != null && conIdEx.isValid();
   }

   /** Takes the record's data (descriptions, symbol, sec type...) as updateFrom does; a null record changes nothing. */
   public void setRecordData(Record quoteRecord) {
      if (quoteRecord != null) {
         updateFrom(quoteRecord);
      }
   }

   /**
    * Merges a live record into the item. Each text field is replaced only by a non-empty record
    * value, and the security type only by a known one, so missing data never erases stored values.
    * starred and flagged are always copied, so a record can clear them. A null record throws
    * NullPointerException; setRecordData checks for null first.
    */
   public void updateFrom(Record quoteRecord) {
      ContractDetails contractDetails = quoteRecord.getContractDetails();
      if (contractDetails != null) {
         String underlying = contractDetails.getUnderlying();
         if (StringUtils.isNotEmpty(underlying)) {
            this.underlying = underlying;
         }
         // The local variable named underlying is reused for the exchange and the custom name.
         underlying = contractDetails.getExchange();
         if (StringUtils.isNotEmpty(underlying)) {
            this.exchange = underlying;
         }
         underlying = contractDetails.getCustomName();
         if (StringUtils.isNotEmpty(underlying)) {
            this.customName = underlying;
         }
      }
      String desc1 = quoteRecord.getDescription1();
      if (StringUtils.isNotEmpty(desc1)) {
         this.description1 = desc1;
      }
      desc1 = quoteRecord.getDescription2();
      if (StringUtils.isNotEmpty(desc1)) {
         this.description2 = desc1;
      }
      desc1 = quoteRecord.getDescription3();
      if (StringUtils.isNotEmpty(desc1)) {
         this.description3 = desc1;
      }
      desc1 = quoteRecord.getDescription4();
      if (StringUtils.isNotEmpty(desc1)) {
         this.description4 = desc1;
      }
      // The code and its parsed form are replaced together from the same parsed value.
      SecType secType = SecType.fromCode(quoteRecord.getSecTypeCode());
      if (secType != SecType.UNKNOWN) {
         this.secType = secType.getCode();
         this.securityType = secType;
      }
      // A record's fallback name overrides the stored one. Because updateFallbackName only fills
      // an empty name, this value then stays.
      desc1 = quoteRecord.getFallbackName();
      if (StringUtils.isNotEmpty(desc1)) {
         this.fallbackName = desc1;
      }
      // A null expiry type means the record has none, so the current value is kept.
      Integer expiryType = quoteRecord.getExpiryType();
      if (expiryType != null) {
         this.expiryType = expiryType;
      }
      desc1 = quoteRecord.getSymbol();
      if (StringUtils.isNotEmpty(desc1)) {
         this.symbol = desc1;
      }
      desc1 = quoteRecord.getTag();
      if (StringUtils.isNotEmpty(desc1)) {
         this.tag = desc1;
      }
      desc1 = quoteRecord.getAltName();
      if (StringUtils.isNotEmpty(desc1)) {
         this.altName = desc1;
      }
      desc1 = quoteRecord.getSubtitle();
      if (StringUtils.isNotEmpty(desc1)) {
         this.subtitle = desc1;
      }
      this.starred = quoteRecord.isStarred();
      this.flagged = quoteRecord.isFlagged();
   }

   // Picks the label by security type; options append description2 only when asked to.
   public String buildLabel(boolean withDescription2) {
      String label;
      if (SecType.STOCK == this.securityType) {
         label = this.getLabelOrUnderlying();
      } else if (SecType.FUTURES == this.securityType && !ConnectionController.getInstance().getSubscriptionManager().isEnabled()) {
         label = this.fallbackName;
         // An empty or null fallback name is replaced by description1.
         if (!StringUtils.isNotEmpty(label)) {
            label = this.description1;
         }
      } else if (SecType.FOREX == this.securityType || SecType.CFD == this.securityType) {
         label = this.description1;
      } else if (SecType.INDIVIDUAL_OPTION == this.securityType && withDescription2) {
         // Options called with withDescription2 false reach the last branch and show only the
         // underlying. Here a null underlying would appear as the text "null" in the label.
         label = this.underlying + " " + this.description2;
      } else {
         label = this.underlying;
      }

      return label;
   }

   /**
    * Passes the security type, the conidex exchange (null without a conidex), the custom name and
    * the subtitle to BaseUIUtil.buildColoredLabel.
    */
   public CharSequence getDescriptionText(Context context) {
      ConidExchange descriptor = this.getDescriptor();
      String conIdExLabel = descriptor != null
              ? descriptor.getExchange()
              : null;
      CharSequence res = BaseUIUtil.buildColoredLabel(context
              , this.getContext()
              , conIdExLabel
              , this.getCustomName()
              , this.getSubtitle());
      return res;
   }

   public String getExchange() {
      return this.exchange;
   }

   /** The market the quote is listed on: its exchange. */
   public String getMarket() {
      return this.exchange;
   }

   /** The exchange as the table shows it beside the symbol; empty when there is none. */
   public CharSequence getExchangeText(Context context) {
      return this.exchange != null ? this.exchange : "";
   }

   /** The exchange the contract is listed on (the item's exchange). */
   public String getPrimaryExchange() {
      return this.exchange;
   }

   /** The extra information of the item (as getExtra). */
   public String getExtInfo() {
      return getExtra();
   }

   public void setExchange(String exchange) {
      this.exchange = exchange;
   }

   /**
    * Rewrites the whole message from the current fields on each call; an existing message is
    * cleared first so stale keys do not remain. The conidex is stored twice: as a string, and as a
    * conid-exchange pair. The string constructor prefers the string and uses the pair when the
    * string is empty. conIdEx must be non-null here. altName, fallbackName, localId, pinned and
    * rowIndex are not written.
    */
   @Override
   public String serialize() {
      if(this.message == null) {
         this.message = this.createMessage((String)null);
      } else {
         this.message.clear();
      }

      this.message.put(KEY_CONID_EX, this.conIdEx.toString());
      this.putIfNotEmpty(KEY_DISPLAY_TEXT, this.displayText);
      this.putIfNotEmpty(KEY_UNDERLYING, this.underlying);
      this.putIfNotEmpty(KEY_EXCHANGE, this.exchange);
      this.putIfNotEmpty(KEY_CUSTOM_NAME, this.customName);
      this.putIfNotEmpty(KEY_SUBTITLE, this.subtitle);
      this.putIfNotEmpty(KEY_SYMBOL, this.symbol);
      this.putIfNotEmpty(KEY_DESCRIPTION1, this.description1);
      this.putIfNotEmpty(KEY_DESCRIPTION2, this.description2);
      this.putIfNotEmpty(KEY_SEC_TYPE, this.secType);
      this.putIfNotEmpty(KEY_DESCRIPTION3, this.description3);
      this.putIfNotEmpty(KEY_DESCRIPTION4, this.description4);
      this.putIfNotEmpty(KEY_TAG, this.tag);
      this.putIfNotEmpty(KEY_EXTRA, this.extra);
      // Unlike the text fields above, these are written even when zero, empty or false.
      this.message.putInt(KEY_EXPIRY_TYPE, this.expiryType);
      this.message.put(KEY_CONIDEX_JSON, this.conIdExJson);
      this.message.putBoolean(KEY_FLAGGED, this.flagged);
      this.message.putBoolean(KEY_STARRED, this.starred);
      this.message.putInt(KEY_CONID_EX_TYPE, this.conIdEx.getConid());
      this.message.put(KEY_CONID_EX_JSON, StringUtils.nullToEmpty(this.conIdEx.getExchange()));
      return this.message.encode();
   }

   /**
    * Lists only non-null fields, each followed by ", ", and always ends with the expiry type.
    * Example: with only a conidex and secType set, the result has the form "QuotePersistentItem
    * [m_conIdEx=…, m_secType=…, m_expiryType=0]".
    */
   @Override
   public String toString() {
      String text = "QuotePersistentItem [";
      if(this.conIdEx != null) {
         text = "QuotePersistentItem [m_conIdEx=" + this.conIdEx + ", ";
      }

      if(this.underlying != null) {
         text = text + "m_underlying=" + this.underlying + ", ";
      }

      if(this.secType != null) {
         text = text + "m_secType=" + this.secType + ", ";
      }

      if(this.description1 != null) {
         text = text + "m_desc1=" + this.description1 + ", ";
      }

      if(this.description2 != null) {
         text = text + "m_desc2=" + this.description2 + ", ";
      }

      if(this.description3 != null) {
         text = text + "m_desc3=" + this.description3 + ", ";
      }

      if(this.description4 != null) {
         text = text + "m_desc4=" + this.description4 + ", ";
      }

      return text + "m_expiryType=" + this.expiryType + "]";
   }

   /**
    * Items are equal when they have exactly the same class and StringUtils.areEqual reports equal
    * conidexes. Descriptions, flags and names are ignored, so two rows for one contract compare
    * equal.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (this.getClass() != obj.getClass()) {
         return false;
      }
      QuotePersistentItem other = (QuotePersistentItem)obj;
      boolean res;
      if (!StringUtils.areEqual(this.conIdEx, other.getConIdEx())) {
         res = false;
      } else {
         res = true;
      }

      return res;
   }

   @Override
   public int hashCode() {
      // Hashes only the conidex, as equals compares only it; a null conidex gives 0.
      return this.conIdEx != null ? this.conIdEx.hashCode() : 0;
   }

   /**
    * Static field readers used by Builder.copyFrom.
    */
   public static String getTag(QuotePersistentItem item) {
      return item.tag;
   }

   public static String getSymbol(QuotePersistentItem item) {
      return item.symbol;
   }

   public static String getExchange(QuotePersistentItem item) {
      return item.exchange;
   }

   public static String getDescription1(QuotePersistentItem item) {
      return item.description1;
   }

   public static String getDescription2(QuotePersistentItem item) {
      return item.description2;
   }

   public static String getDescription3(QuotePersistentItem item) {
      return item.description3;
   }

   public static String getDescription4(QuotePersistentItem item) {
      return item.description4;
   }

   public static String getUnderlying(QuotePersistentItem item) {
      return item.underlying;
   }

   public static boolean isStarred(QuotePersistentItem item) {
      return item.starred;
   }

   public static String getSubtitle(QuotePersistentItem item) {
      return item.subtitle;
   }

   public static String getDisplayText(QuotePersistentItem item) {
      return item.displayText;
   }

   public static String getExtra(QuotePersistentItem item) {
      return item.extra;
   }

   public static boolean isFlagged(QuotePersistentItem item) {
      return item.flagged;
   }

   public static WatchlistStorageMessage.WatchlistRowType getRowType(QuotePersistentItem item) {
      return item.rowType;
   }

   public static String getSecType(QuotePersistentItem item) {
      return item.secType;
   }

   public static String getConIdExJson(QuotePersistentItem item) {
      return item.conIdExJson;
   }

   public static String getCustomName(QuotePersistentItem item) {
      return item.customName;
   }

   public static ConidExchange getConIdEx(QuotePersistentItem item) {
      return item.conIdEx;
   }

   /**
    * Mutable holder for constructor inputs: each with method returns this for chaining, and build
    * passes the builder to the constructor. rowType and conIdExJson may stay null, in which case
    * the constructor derives them.
    */
   public static class Builder {
      public Builder(ConidExchange conIdEx) {
         this.conIdEx = conIdEx;
      }

      public String conIdExJson;
      public String customName;
      public String description1;
      public String description2;
      public String description3;
      public String description4;
      public String displayText;
      public String exchange;
      public String extra;
      public boolean flagged;
      public WatchlistStorageMessage.WatchlistRowType rowType;
      public String secType;
      public boolean starred;
      public String subtitle;
      public String symbol;
      public String tag;
      public String underlying;
      public ConidExchange conIdEx;

      /**
       * Static readers through which the item constructor takes each builder field.
       */
      public static String getConIdExJson(QuotePersistentItem.Builder builder) {
         return builder.conIdExJson;
      }

      public static ConidExchange getConIdEx(QuotePersistentItem.Builder builder) {
         return builder.conIdEx;
      }

      public static String getCustomName(QuotePersistentItem.Builder builder) {
         return builder.customName;
      }

      public static String getDescription1(QuotePersistentItem.Builder builder) {
         return builder.description1;
      }

      public static String getDescription2(QuotePersistentItem.Builder builder) {
         return builder.description2;
      }

      public static String getDescription3(QuotePersistentItem.Builder builder) {
         return builder.description3;
      }

      public static String getDescription4(QuotePersistentItem.Builder builder) {
         return builder.description4;
      }

      public static String getDisplayText(QuotePersistentItem.Builder builder) {
         return builder.displayText;
      }

      public static String getExchange(QuotePersistentItem.Builder builder) {
         return builder.exchange;
      }

      public static String getExtra(QuotePersistentItem.Builder builder) {
         return builder.extra;
      }

      public static boolean isFlagged(QuotePersistentItem.Builder builder) {
         return builder.flagged;
      }

      public static WatchlistStorageMessage.WatchlistRowType getRowType(QuotePersistentItem.Builder builder) {
         return builder.rowType;
      }

      public static String getSecType(QuotePersistentItem.Builder builder) {
         return builder.secType;
      }

      public static boolean isStarred(QuotePersistentItem.Builder builder) {
         return builder.starred;
      }

      public static String getSubtitle(QuotePersistentItem.Builder builder) {
         return builder.subtitle;
      }

      public static String getSymbol(QuotePersistentItem.Builder builder) {
         return builder.symbol;
      }

      public static String getTag(QuotePersistentItem.Builder builder) {
         return builder.tag;
      }

      public static String getUnderlying(QuotePersistentItem.Builder builder) {
         return builder.underlying;
      }

      /**
       * Copies every field the constructor reads, including conIdExJson and rowType. It leaves out
       * expiryType and the runtime state. Because the copied JSON and row type take precedence, a
       * later withConIdEx does not change the storage key. Only withConIdExJson or withRowType
       * does.
       */
      public QuotePersistentItem.Builder copyFrom(QuotePersistentItem item) {
         this.conIdEx = QuotePersistentItem.getConIdEx(item);
         this.underlying = QuotePersistentItem.getUnderlying(item);
         this.exchange = QuotePersistentItem.getExchange(item);
         this.secType = QuotePersistentItem.getSecType(item);
         this.symbol = QuotePersistentItem.getSymbol(item);
         this.displayText = QuotePersistentItem.getDisplayText(item);
         this.description1 = QuotePersistentItem.getDescription1(item);
         this.description2 = QuotePersistentItem.getDescription2(item);
         this.description3 = QuotePersistentItem.getDescription3(item);
         this.description4 = QuotePersistentItem.getDescription4(item);
         this.tag = QuotePersistentItem.getTag(item);
         this.customName = QuotePersistentItem.getCustomName(item);
         this.subtitle = QuotePersistentItem.getSubtitle(item);
         this.starred = QuotePersistentItem.isStarred(item);
         this.conIdExJson = QuotePersistentItem.getConIdExJson(item);
         this.rowType = QuotePersistentItem.getRowType(item);
         this.extra = QuotePersistentItem.getExtra(item);
         this.flagged = QuotePersistentItem.isFlagged(item);
         return this;
      }

      /**
       * Each call creates a new item, and the builder stays usable afterwards.
       */
      public QuotePersistentItem build() {
         return new QuotePersistentItem(this);
      }

      /**
       * A JSON already set still decides the row type and storage key.
       */
      public QuotePersistentItem.Builder withConIdEx(ConidExchange conIdEx) {
         this.conIdEx = conIdEx;
         return this;
      }

      public QuotePersistentItem.Builder withConIdExJson(String conIdExJson) {
         this.conIdExJson = conIdExJson;
         return this;
      }

      public QuotePersistentItem.Builder withCustomName(String customName) {
         this.customName = customName;
         return this;
      }

      /**
       * The constructor formats description1 when the conidex requires it.
       */
      public QuotePersistentItem.Builder withDescriptions(String description1, String description2, String description3, String description4) {
         this.description1 = description1;
         this.description2 = description2;
         this.description3 = description3;
         this.description4 = description4;
         return this;
      }

      public QuotePersistentItem.Builder withDisplayText(String displayText) {
         this.displayText = displayText;
         return this;
      }

      public QuotePersistentItem.Builder withExchange(String exchange) {
         this.exchange = exchange;
         return this;
      }

      public QuotePersistentItem.Builder withExtra(String extra) {
         this.extra = extra;
         return this;
      }

      public QuotePersistentItem.Builder withFlagged(boolean flagged) {
         this.flagged = flagged;
         return this;
      }

      public QuotePersistentItem.Builder withRowType(WatchlistStorageMessage.WatchlistRowType rowType) {
         this.rowType = rowType;
         return this;
      }

      public QuotePersistentItem.Builder withSecType(String secType) {
         this.secType = secType;
         return this;
      }

      public QuotePersistentItem.Builder withStarred(boolean starred) {
         this.starred = starred;
         return this;
      }

      public QuotePersistentItem.Builder withSubtitle(String subtitle) {
         this.subtitle = subtitle;
         return this;
      }

      public QuotePersistentItem.Builder withSymbol(String symbol) {
         this.symbol = symbol;
         return this;
      }

      public QuotePersistentItem.Builder withTag(String tag) {
         this.tag = tag;
         return this;
      }

      public QuotePersistentItem.Builder withUnderlying(String underlying) {
         this.underlying = underlying;
         return this;
      }
   }
}
