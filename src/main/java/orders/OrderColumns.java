package orders;

import app.tagging.FieldTags;

import java.util.Hashtable;

import utils.DelimitedVector;

import messages.FieldDataFactory;
import messages.FixMessage;

public abstract class OrderColumns {
    /**
     * The reference is final but the contents are not: addColumn changes the list, and populate
     * sees every addition made before it runs. The order of addition is the order in which fields
     * reach the output.
     */
    public static final DelimitedVector columns = new DelimitedVector();

    /**
     * Each column takes a display label and a FieldTags entry. populate later keys its lookup on
     * the column's getHandleStatus value.
     */
    public static final ConnectionWrapper orderIdColumn = new ConnectionWrapper("order id", FieldTags.ORDER_ID);
    public static final ConnectionWrapper conidexColumn = new ConnectionWrapper("conidex", FieldTags.CONIDEX);
    public static final ConnectionWrapper symbolColumn = new ConnectionWrapper("symbol", FieldTags.SYMBOL);
    public static final ConnectionWrapper sideColumn = new ConnectionWrapper("side", FieldTags.SIDE);
    public static final ConnectionWrapper description1Column = new ConnectionWrapper("description1", FieldTags.DESCRIPTION1);
    public static final ConnectionWrapper description2Column = new ConnectionWrapper("description2", FieldTags.DESCRIPTION2);
    public static final ConnectionWrapper listingExchangeColumn = new ConnectionWrapper("listingExchange", FieldTags.LISTING_EXCHANGE);
    public static final ConnectionWrapper optionAcctColumn = new ConnectionWrapper("option_acct", FieldTags.OPTION_ACCT);
    public static final ConnectionWrapper companyColumn = new ConnectionWrapper("company", FieldTags.COMPANY);
    public static final ConnectionWrapper sizeColumn = new ConnectionWrapper("size", FieldTags.SIZE);
    public static final ConnectionWrapper cashQuantityColumn = new ConnectionWrapper("cash quantity", FieldTags.CASH_QUANTITY);
    public static final ConnectionWrapper totalSizeColumn = new ConnectionWrapper("total size", FieldTags.TOTAL_SIZE);
    public static final ConnectionWrapper totalCashSizeColumn = new ConnectionWrapper("total cash size", FieldTags.TOTAL_CASH_SIZE);
    public static final ConnectionWrapper displayColumn = new ConnectionWrapper("display", FieldTags.DISPLAY_SIZE);
    public static final ConnectionWrapper accountColumn = new ConnectionWrapper("account", FieldTags.ACCOUNT);
    public static final ConnectionWrapper typeColumn = new ConnectionWrapper("type", FieldTags.ORDER_TYPE);
    public static final ConnectionWrapper limitColumn = new ConnectionWrapper("limit", FieldTags.LIMIT_PRICE);
    public static final ConnectionWrapper stopColumn = new ConnectionWrapper("stop", FieldTags.STOP_PRICE);
    public static final ConnectionWrapper offsetAmtColumn = new ConnectionWrapper("offset amt", FieldTags.OFFSET_AMT);
    public static final ConnectionWrapper offsetPctColumn = new ConnectionWrapper("offset pct", FieldTags.OFFSET_PCT);
    public static final ConnectionWrapper trailingAmtColumn = new ConnectionWrapper("trailing amt", FieldTags.TRAILING_AMT);
    public static final ConnectionWrapper trailingAmtUnitColumn = new ConnectionWrapper("trailing amt unit", FieldTags.TRAILING_AMT_UNIT);
    public static final ConnectionWrapper cumFillColumn = new ConnectionWrapper("cum fill", FieldTags.CUM_FILL);
    public static final ConnectionWrapper sizeAndFillsColumn = new ConnectionWrapper("size and fills", FieldTags.SIZE_AND_FILLS);
    public static final ConnectionWrapper ordStatusColumn = new ConnectionWrapper("ord status", FieldTags.ORD_STATUS);
    public static final ConnectionWrapper ordStatusDescriptionColumn = new ConnectionWrapper("ord status description", FieldTags.ORD_STATUS_DESCRIPTION);
    public static final ConnectionWrapper tifColumn = new ConnectionWrapper("tif", FieldTags.TIF);
    public static final ConnectionWrapper startTimeColumn = new ConnectionWrapper("start time", FieldTags.START_TIME);
    public static final ConnectionWrapper endTimeColumn = new ConnectionWrapper("end time", FieldTags.END_TIME);
    public static final ConnectionWrapper fgColorColumn = new ConnectionWrapper("fg color", FieldTags.FG_COLOR);
    public static final ConnectionWrapper bgColorColumn = new ConnectionWrapper("bg color", FieldTags.BG_COLOR);
    public static final ConnectionWrapper notEditableColumn = new ConnectionWrapper("not editable", FieldTags.NOT_EDITABLE);
    public static final ConnectionWrapper cannotCancelColumn = new ConnectionWrapper("cannot cancel", FieldTags.CANNOT_CANCEL);
    public static final ConnectionWrapper outsideRthColumn = new ConnectionWrapper("outside rth", FieldTags.OUTSIDE_RTH);
    public static final ConnectionWrapper securityTypeColumn = new ConnectionWrapper("security type", FieldTags.SECURITY_TYPE);
    public static final ConnectionWrapper availChartPeriodsColumn = new ConnectionWrapper("avail chart periods", FieldTags.AVAIL_CHART_PERIODS);
    public static final ConnectionWrapper orderActiveColumn = new ConnectionWrapper("order active", FieldTags.ORDER_ACTIVE);
    public static final ConnectionWrapper parentOrderIdColumn = new ConnectionWrapper("parent_order_id", FieldTags.PARENT_ORDER_ID);
    public static final ConnectionWrapper lmtPriceOffsetColumn = new ConnectionWrapper("lmt price offset", FieldTags.LMT_PRICE_OFFSET);
    public static final ConnectionWrapper workingIndicatorColumn = new ConnectionWrapper("working indicator", FieldTags.WORKING_INDICATOR);

    /**
     * The label comes from the tag's own getName() rather than a literal, so it follows whatever
     * name SUBTYPE_ID reports.
     */
    public static final ConnectionWrapper keyColumn = new ConnectionWrapper(FieldTags.SUBTYPE_ID.getName(), FieldTags.SUBTYPE_ID);
    public static final ConnectionWrapper allocationMethodColumn = new ConnectionWrapper("allocation method", FieldTags.ALLOCATION_METHOD);
    public static final ConnectionWrapper allocationPercentageColumn = new ConnectionWrapper("allocation percentage", FieldTags.ALLOCATION_PERCENTAGE);

    public static final ConnectionWrapper orderSubtypeColumn = new ConnectionWrapper("order subtype", FieldTags.ORDER_SUBTYPE);
    public static final ConnectionWrapper algoAttributesColumn = new ConnectionWrapper("algo attributes", FieldTags.ALGO_ATTRIBUTES);
    public static final ConnectionWrapper editableFieldsColumn = new ConnectionWrapper("editable fields", FieldTags.EDITABLE_FIELDS);
    public static final ConnectionWrapper usePriceManagementAlgoColumn = new ConnectionWrapper("use price management algo", FieldTags.USE_PRICE_MANAGEMENT_ALGO);
    public static final ConnectionWrapper manualOrderTimeColumn = new ConnectionWrapper("manual_order_time", FieldTags.MANUAL_ORDER_TIME);
    public static final ConnectionWrapper orderDescriptionColumn = new ConnectionWrapper("order_description", FieldTags.ORDER_DESCRIPTION);
    public static final ConnectionWrapper orderDescriptionWithContractColumn = new ConnectionWrapper("order_description_with_contract", FieldTags.ORDER_DESCRIPTION_WITH_CONTRACT);
    public static final ConnectionWrapper orderCurrencyColumn = new ConnectionWrapper("order_currency", FieldTags.ORDER_CURRENCY);
    public static final ConnectionWrapper decisionMakerColumn = new ConnectionWrapper("decision_maker", FieldTags.DECISION_MAKER);
    public static final ConnectionWrapper hasManualOrderTimeUiColumn = new ConnectionWrapper("has_manual_order_time_ui", FieldTags.HAS_MANUAL_ORDER_TIME_UI);
    public static final ConnectionWrapper muniComplianceStrColumn = new ConnectionWrapper("muni_compliance_str", FieldTags.MUNI_COMPLIANCE_STR);

    public static final ConnectionWrapper orderOriginColumn = new ConnectionWrapper("order_origin", FieldTags.ORDER_ORIGIN);
    public static final ConnectionWrapper ocaGroupIdColumn = new ConnectionWrapper("oca_group_id", FieldTags.OCA_GROUP_ID);
    public static final ConnectionWrapper childrenOrderIdsColumn = new ConnectionWrapper("children_order_ids", FieldTags.CHILDREN_ORDER_IDS);
    public static final ConnectionWrapper exitStrategyChartDescriptionColumn = new ConnectionWrapper("exit_strategy_chart_description", FieldTags.EXIT_STRATEGY_CHART_DESCRIPTION);
    public static final ConnectionWrapper exitStrategyToolAvailabilityColumn = new ConnectionWrapper("exit_strategy_tool_availability", FieldTags.EXIT_STRATEGY_TOOL_AVAILABILITY);
    public static final ConnectionWrapper allowDuplicateOppositeColumn = new ConnectionWrapper("allow_duplicate_opposite", FieldTags.ALLOW_DUPLICATE_OPPOSITE);
    public static final ConnectionWrapper algoStrategyColumn = new ConnectionWrapper("algo_strategy", FieldTags.ALGO_STRATEGY);
    public static final ConnectionWrapper algoStrategyParamsColumn = new ConnectionWrapper("algo_strategy_params", FieldTags.ALGO_STRATEGY_PARAMS);
    public static final ConnectionWrapper tifDurationColumn = new ConnectionWrapper("tif_duration", FieldTags.TIF_DURATION);

    public static final ConnectionWrapper isEventTradingColumn = new ConnectionWrapper("is_event_trading", FieldTags.IS_EVENT_TRADING);
    public static final ConnectionWrapper orderJsonPayloadColumn = new ConnectionWrapper("order_json_payload", FieldTags.ORDER_JSON_PAYLOAD);

    /**
     * There is no duplicate check, so a column added twice is visited twice by each populate call.
     * Register columns before calling populate, which reads the list as it stands.
     */
    public static void addColumn(ConnectionWrapper column) {
        columns.add(column);
    }

    /**
     * Only columns in the shared list are read; any field the message carries that no column maps
     * is ignored.
     */
    public static void populate(FixMessage message, OrderStatusMessage output) {
        // The table maps keys to a DelimitedVector of values (see the cast below), and the raw
        // fields are parsed once per call, not once per column.
        Hashtable fields = FieldDataFactory.parseFields(message.getRawFields());
        // The size is read once before the loop, so a column added while a populate call is
        // running is not visited in that call.
        int count = columns.size();

        for (int i = 0; i < count; ++i) {
            ConnectionWrapper column = (ConnectionWrapper) columns.get(i);
            // The key is boxed into an Integer, so the Hashtable lookup matches only Integer keys
            // equal in value. A column whose key is absent gets null here.
            DelimitedVector values = (DelimitedVector) fields.get(new Integer(column.getHandleStatus()));
            // A column needs exactly one value to be used. An absent key, or a vector of two or
            // more values, adds nothing. For example, a key mapping to ["5"] adds one field, while
            // ["5", "6"] is skipped.
            if (values != null && values.size() == 1) {
                // The single value is passed as a String to findSession, and whatever that returns
                // is what the output receives for this column.
                output.addField(column.findSession((String) values.get(0)));
            }
        }
    }
}
