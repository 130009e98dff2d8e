/*
 * Holds the per-contract state of one market-data record: the merged request message, a second
 * request built from it, and fields such as symbol, security type, exchange, currency and contract
 * details. applyUpdate merges an incoming request, then copies each recognised tag into its field
 * and reports old and new values into a MktDataChangesSet. setFlags tracks activation and notifies
 * Application2 when a record with details turns active. reset(true) drops request and derived
 * state, and chart linkage and description are derived lazily from the application chart settings.
 */
package control;

import text.StringUtils;
import history.HistoryFormat;
import app.marketdata.MarketDataField;
import messages.BaseRequest;
import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.contracts.SecType;
import app.study.ChartSettings;
import app.tagging.FieldTags;
import utils.TextUtils;

public class Record2 {
   public final ConidExchange contract;
   public String displayName;
   public boolean active;
   /**
    * Holds the security type code. Both the SYMBOL tag and setSecurityTypeCode write it, and each
    * of those writes rederives securityType through SecType.fromCode.
    */
   public String symbol;
   public SecType securityType;
   public boolean snapshot;
   public String note;
   public boolean frozen;
   public String contractMonth;
   /**
    * Starts as the application chart settings. reset sets it to null, after which getLinkage falls
    * back to the application settings again.
    */
   public ChartSettings linkage;
   public ContractDetails details;
   /**
    * Cached result of getDescription, cleared by setLinkageSpec and reset.
    */
   public String description;
   /**
    * requestMessage accumulates every merged update. previousRequest is replaced with a
    * BaseRequest built from requestMessage after each merge that changed something, and
    * describeCode reads from it. Both fields are reassigned rather than set to null.
    */
   public volatile BaseRequest requestMessage;
   public volatile BaseRequest previousRequest;
   public String exchange;
   public String primaryExchange;
   public String currency;

   /**
    * Both request messages start as fresh "i" requests, and the security type starts as UNKNOWN.
    */
   public Record2(ConidExchange ce) {
      this.securityType = SecType.UNKNOWN;
      this.requestMessage = new BaseRequest("i");
      this.previousRequest = new BaseRequest("i");
      this.contract = ce;
      this.linkage = Application2.instance().getChartSettings();
   }

   /**
    * Falls back to subst when main is null, empty or the literal "ZERO", and to an empty string
    * when subst is empty too. Example: ("ZERO", "ABC") gives "ABC", and (null, null) gives "".
    */
   public static String chooseValue(String main, String subst) {
      if (!StringUtils.isNotEmpty(main) || "ZERO".equals(main)) {
         main = StringUtils.isNotEmpty(subst) ? subst : "";
      }

      return main;
   }

   public MktDataChangesSet newUpdateSink() {
      return new MktDataChangesSet();
   }

   /**
    * Whether previousRequest is replaced rests on the merge alone; the tag-by-tag changes recorded
    * below do not affect it.
    */
   public void applyUpdate(BaseRequest request, MktDataChangesSet updates) {
      this.requestMessage.merge(request, Boolean.TRUE, updates);
      if (!updates.isEmpty()) {
         this.previousRequest = new BaseRequest(this.requestMessage);
      }

      // Each tag below is applied only when present. updateChange receives the old value before
      // the field is overwritten, so the two calls must stay in this order.
      String code = FieldTags.SYMBOL.getString(request);
      if (code != null) {
         updates.updateChange(FieldTags.SYMBOL.getId(), MarketDataField.SYMBOL, this.symbol, code);
         this.symbol = code;
         this.securityType = SecType.fromCode(this.symbol);
      }

      Boolean frozen = FieldTags.FROZEN.getBoolean(request);
      if (frozen != null) {
         updates.updateChange(FieldTags.FROZEN.getId(), MarketDataField.FROZEN, this.frozen, frozen);
         this.frozen = frozen;
      }

      Boolean snapshot = FieldTags.SNAPSHOT.getBoolean(request);
      if (snapshot != null) {
         updates.updateChange(FieldTags.SNAPSHOT.getId(), MarketDataField.SNAPSHOT, this.snapshot, snapshot);
         this.snapshot = snapshot;
      }

      // The detail tags create the details object on demand. After any of them arrives details is
      // non-null, which setFlags requires before it reports an activation.
      String detailsTitle = FieldTags.DETAILS_PRIMARY.getString(request);
      if (detailsTitle != null) {
         updates.updateChange(FieldTags.DETAILS_PRIMARY.getId(), MarketDataField.DETAILS_PRIMARY, this.ensureDetails().getPrimary(), detailsTitle);
         this.ensureDetails().setPrimary(detailsTitle);
      }

      String displayName = FieldTags.DISPLAY_NAME.getString(request);
      if (displayName != null) {
         updates.updateChange(FieldTags.DISPLAY_NAME.getId(), MarketDataField.DISPLAY_NAME, this.getDisplayName(), displayName);
         this.setDisplayName(displayName);
      }

      String exchange = FieldTags.EXCHANGE.getString(request);
      if (exchange != null) {
         updates.updateChange(FieldTags.EXCHANGE.getId(), MarketDataField.EXCHANGE, this.exchange, exchange);
         this.exchange = exchange;
      }

      String primaryExch = FieldTags.PRIMARY_EXCHANGE.getString(request);
      if (primaryExch != null) {
         // Primary exchange and contract month are reported with a null market-data field.
         updates.updateChange(FieldTags.PRIMARY_EXCHANGE.getId(), null, this.primaryExchange, primaryExch);
         this.primaryExchange = primaryExch;
      }

      String currency = FieldTags.CURRENCY.getString(request);
      if (currency != null) {
         updates.updateChange(FieldTags.CURRENCY.getId(), MarketDataField.CURRENCY, this.currency, currency);
         this.currency = currency;
      }

      String tradingClass = FieldTags.DETAILS_SECTOR.getString(request);
      if (tradingClass != null) {
         updates.updateChange(FieldTags.DETAILS_SECTOR.getId(), MarketDataField.DETAILS_SECTOR, this.ensureDetails().getSector(), tradingClass);
         this.ensureDetails().setSector(tradingClass);
      }

      String isin = FieldTags.DETAILS_LOT_SIZE.getString(request);
      if (isin != null) {
         updates.updateChange(FieldTags.DETAILS_LOT_SIZE.getId(), MarketDataField.DETAILS_LOT_SIZE, this.ensureDetails().getLotSize(), isin);
         this.ensureDetails().setLotSize(isin);
      }

      String linkageDetails = FieldTags.LINKAGE_SPEC.getString(request);
      if (linkageDetails != null) {
         // The old value reported is the current ChartSettings, while the new value is the raw
         // spec string. setLinkageSpec then builds settings from the spec and clears the cached
         // description.
         updates.updateChange(FieldTags.LINKAGE_SPEC.getId(), MarketDataField.LINKAGE_SPEC, this.getLinkage(), linkageDetails);
         this.setLinkageSpec(linkageDetails);
      }

      Boolean expiringOrMultiplier = FieldTags.DETAILS_EXPIRING.getBoolean(request);
      if (expiringOrMultiplier != null) {
         updates.updateChange(FieldTags.DETAILS_EXPIRING.getId(), MarketDataField.DETAILS_EXPIRING, this.ensureDetails().isExpiring(), expiringOrMultiplier);
         this.ensureDetails().setExpiring(expiringOrMultiplier);
      }

      String contractMonth = FieldTags.CONTRACT_MONTH.getString(request);
      if (contractMonth != null) {
         updates.updateChange(FieldTags.CONTRACT_MONTH.getId(), null, this.getContractMonth(), contractMonth);
         this.setContractMonth(contractMonth);
      }

   }

   public void setActive(boolean active) {
      this.active = active;
   }

   /**
    * Bit 0 decides activity. Example: flags 5 (binary 101) makes the record active, while 4 makes
    * it inactive, and a null value changes nothing. Only a change from inactive to active with
    * details present notifies Application2, passing the conid and the primary detail.
    */
   public void setFlags(Long flagsWrap) {
      if (flagsWrap != null) {
         long flags = flagsWrap;
         boolean oldActive = this.isActive();
         // bit 0 of the flags marks the record as active
         this.setActive((flags & 1L) != 0L);
         if (this.isActive() && !oldActive && this.details != null) {
            // A missing contract yields Integer.MAX_VALUE, which is then tested with
            // StringUtils.isUndefined before any notification.
            int conid = this.contract != null ? this.contract.getConid() : Integer.MAX_VALUE;
            if (!StringUtils.isUndefined(conid)) {
               Application2.instance().onContractActivated(conid, this.details.getPrimary());
            }
         }
      }

   }

   public boolean isActive() {
      return this.active;
   }

   public String getSymbol() {
      return this.symbol;
   }

   /**
    * Sets symbol and rederives securityType from it without reporting a change.
    */
   public void setSecurityTypeCode(String code) {
      this.symbol = code;
      this.securityType = SecType.fromCode(this.symbol);
   }

   /**
    * The code of the security type, as OrderEntryBase.getSecurityTypeCode reads it.
    */
   public String getSecurityTypeCode() {
      SecType type = getSecurityType();
      return type == null ? null : type.getCode();
   }

   public SecType getSecurityType() {
      return this.securityType;
   }

   public String getExchange() {
      return this.exchange;
   }

   public void setExchange(String exchange) {
      this.exchange = exchange;
   }

   public String getPrimaryExchange() {
      return this.primaryExchange;
   }

   public String getCurrency() {
      return this.currency;
   }

   public ContractDetails getDetails() {
      return this.details;
   }

   public void setDetails(ContractDetails ins) {
      this.details = ins;
   }

   public String getDetailsCode() {
      return this.details != null ? this.details.getCode() : null;
   }

   public String getDetailsRoot() {
      return this.details != null ? this.details.getRoot() : null;
   }

   public String getDetailsTitle() {
      return this.details != null ? this.details.getTitle() : null;
   }

   public String getDetailsCategory() {
      return this.details != null ? this.details.getCategory() : null;
   }

   public String getDetailsSector() {
      return this.details != null ? this.details.getSector() : null;
   }

   public String getDetailsExchange() {
      return this.details != null ? this.details.getExchange() : null;
   }

   public String getDetailsPrimary() {
      return this.details != null ? this.details.getPrimary() : null;
   }

   public String getDetailsLotSize() {
      return this.details != null ? this.details.getLotSize() : null;
   }

   public String getDetailsMultiplier() {
      return this.details != null ? this.details.getMultiplier() : null;
   }

   public String getDisplayName() {
      return this.displayName;
   }

   /**
    * Formats the name through TextUtils only when the contract asks for it; a null contract keeps
    * the name as given.
    */
   public void setDisplayName(String displayName) {
      this.displayName = this.contract != null && this.contract.needsNameFormatting() ? TextUtils.formatDisplayName(displayName) : displayName;
   }

   public String getContractMonth() {
      return this.contractMonth;
   }

   public void setContractMonth(String contractMonth) {
      this.contractMonth = contractMonth;
   }

   /**
    * Reads from previousRequest, so it shows values as of the last merge that changed something.
    */
   public String describeCode(int code) {
      return this.previousRequest.getFieldValue(code);
   }

   public boolean isSnapshot() {
      return this.snapshot;
   }

   public boolean isFrozen() {
      return this.frozen;
   }

   /**
    * Builds new settings on top of the current application chart settings and clears the
    * description, so the next getDescription call rebuilds it.
    */
   public void setLinkageSpec(String linkageSpec) {
      this.linkage = new ChartSettings(Application2.instance().getChartSettings(), linkageSpec);
      this.description = null;
   }

   public ChartSettings getLinkage() {
      return this.linkage == null ? Application2.instance().getChartSettings() : this.linkage;
   }

   /**
    * Computed from the linkage and symbol, then reused until cleared. With an empty symbol it
    * returns whatever is cached, possibly null.
    */
   public String getDescription() {
      if (StringUtils.isEmpty(this.description) && !StringUtils.isEmpty(this.symbol)) {
         this.description = this.getLinkage().describe(this.symbol, HistoryFormat.DEFAULT);
      }

      return this.description;
   }

   public String getNote() {
      return this.note;
   }

   public void setNote(String note) {
      this.note = note;
   }

   /**
    * Requires a non-null contract, as getResolvedSymbol does too.
    */
   public String getRequestKey() {
      return this.contract.getKey();
   }

   public ConidExchange getContract() {
      return this.contract;
   }

   /**
    * Uses the contract name, falling back to the details sector through chooseValue.
    */
   public String getResolvedSymbol() {
      return chooseValue(this.contract.getName(), this.details != null ? this.details.getSector() : null);
   }

   public ContractDetails ensureDetails() {
      if (this.details == null) {
         this.details = new ContractDetails();
      }

      return this.details;
   }

   /**
    * With false nothing happens. With true it clears the request messages, linkage, description,
    * details, contract month and snapshot flag, but keeps symbol, security type, display name,
    * exchanges, currency, active, frozen and note.
    */
   public void reset(boolean reset) {
      if (reset) {
         this.requestMessage = new BaseRequest("i");
         this.previousRequest = new BaseRequest("i");
         this.linkage = null;
         this.description = null;
         this.details = null;
         this.contractMonth = null;
         this.snapshot = false;
      }

   }
}
