/*
 * Builds "v" subscription requests. Each factory creates a message, calls initHeader and then adds
 * its own tags, and the account and scanner variants finish with the shared default subscription
 * type and field list.
 */
package control;

import text.StringUtils;
import app.marketdata.MarketDataField;
import app.marketdata.MarketDataFlags;
import messages.BaseRequest;
import scanners.ScannerFilterWriter;
import scannerdata.ScannerTypeEntry;
import app.tagging.FieldTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubscriptionMessage extends BaseRequest {
   /**
    * A shared mutable list; any change to it alters the fields of every message built afterwards.
    */
   public static final List defaultFields;

   public SubscriptionMessage() {
      super("v");
   }

   static {
      defaultFields = new ArrayList(Arrays.asList(new Integer[]{MarketDataField.DEFAULT_FIELD_PRIMARY, MarketDataField.DEFAULT_FIELD_SECONDARY, MarketDataField.DEFAULT_FIELD_EXTRA}));
   }

   /**
    * Adds subscription type 14 and the field string built from the three default fields.
    */
   public static void addDefaultFields(SubscriptionMessage msg) {
      msg.add(FieldTags.SUBSCRIPTION_TYPE.of(14));
      MarketDataFlags fields = MarketDataFlags.fromFields(defaultFields);
      msg.add(FieldTags.FIELDS.of(MarketDataFlags.toFieldString(fields)));
   }

   public static SubscriptionMessage forAccount(String account) {
      SubscriptionMessage msg = new SubscriptionMessage();
      msg.initHeader();
      msg.add(FieldTags.SUBSCRIPTION_MODE.of("B"));
      msg.add(FieldTags.ACCOUNT.of(account));
      addDefaultFields(msg);
      return msg;
   }

   /**
    * The filter tag is added only when the serialized filters are non-empty; the scanner code and
    * default fields always follow.
    */
   public static SubscriptionMessage forContract(ScannerTypeEntry scanner) {
      SubscriptionMessage msg = new SubscriptionMessage();
      msg.initHeader();
      msg.add(FieldTags.SCANNER_INSTRUMENT.of(scanner.getInstrument()));
      msg.add(FieldTags.SCANNER_LOCATION.of(scanner.getLocation()));
      String str = ScannerFilterWriter.append(scanner.getFilters(), new StringBuffer()).toString();
      if (StringUtils.isNotEmpty(str)) {
         msg.add(FieldTags.SCANNER_FILTER.of(str));
      }

      msg.add(FieldTags.SCANNER_CODE.of(scanner.getCode()));
      addDefaultFields(msg);
      return msg;
   }

   /**
    * Carries only the header, with no tags and no default fields.
    */
   public static SubscriptionMessage empty() {
      SubscriptionMessage msg = new SubscriptionMessage();
      msg.initHeader();
      return msg;
   }
}
