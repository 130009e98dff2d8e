/*
 * Serves platform strings by mapping each key to an Android resource id held in one of two static
 * maps, both filled once when the class loads. resourceIds holds the large general table and backs
 * get and formatString. stringIds holds a single login-failure entry and backs getString and
 * formatResource. Each lookup casts the mapped value to Integer and passes it to ResourceStrings,
 * which either fetches the plain text or formats it with arguments. An unmapped key yields null
 * from all four entry points, and only the formatting path logs it.
 */
package app.resources2;

import resources.StringIds;

import lang.AppStrings;
import lang.PlatformLang;

import java.util.HashMap;
import java.util.Map;

import utils.Logger2;

/**
 * Android platform language strings backed by string resources.
 */
public final class AndroidPlatformLang implements PlatformLang {

    /**
     * Raw Map, so values are typed Object, and both lookups cast them to Integer. Every value must
     * be an Integer at run time or the lookup throws ClassCastException. Only the reference is
     * final, so the contents can still be changed after class load.
     */
    public static final Map resourceIds = new HashMap<>();
    /**
     * Separate from resourceIds, so a key that exists only in resourceIds is not found by
     * getString or formatResource, and the reverse holds for get and formatString.
     */
    public static final Map stringIds = new HashMap<>();

    static {
        // Each put pairs a shared key with the resource id of the same name. HashMap keeps no
        // insertion order, so the order of these lines has no effect, and if two keys were equal
        // the later put would silently replace the earlier one.
        resourceIds.put(AppStrings.TODAY, StringIds.TODAY);
        resourceIds.put(AppStrings.SIDE_B_NAME, StringIds.SIDE_B_NAME);
        resourceIds.put(AppStrings.SIDE_B_SHORT, StringIds.SIDE_B_SHORT);
        resourceIds.put(AppStrings.SIDE_B_LONG, StringIds.SIDE_B_LONG);
        resourceIds.put(AppStrings.SIDE_S_NAME, StringIds.SIDE_S_NAME);
        resourceIds.put(AppStrings.SIDE_S_SHORT, StringIds.SIDE_S_SHORT);
        resourceIds.put(AppStrings.SIDE_S_LONG, StringIds.SIDE_S_LONG);
        resourceIds.put(AppStrings.SIDE_E_NAME, StringIds.SIDE_E_NAME);
        resourceIds.put(AppStrings.SIDE_E_SHORT, StringIds.SIDE_E_SHORT);
        resourceIds.put(AppStrings.SIDE_L_NAME, StringIds.SIDE_L_NAME);
        resourceIds.put(AppStrings.SIDE_A_NAME, StringIds.SIDE_A_NAME);
        resourceIds.put(AppStrings.SIDE_X_NAME, StringIds.SIDE_X_NAME);
        resourceIds.put(AppStrings.SIDE_U_NAME, StringIds.SIDE_U_NAME);
        resourceIds.put(AppStrings.SIDE_I_NAME, StringIds.SIDE_I_NAME);
        resourceIds.put(AppStrings.SIDE_D_NAME, StringIds.SIDE_D_NAME);
        resourceIds.put(AppStrings.SIDE_R_NAME, StringIds.SIDE_R_NAME);
        resourceIds.put(AppStrings.SIDE_V_NAME, StringIds.SIDE_V_NAME);
        resourceIds.put(AppStrings.SIDE_C_NAME, StringIds.SIDE_C_NAME);
        resourceIds.put(AppStrings.SIDE_T_NAME, StringIds.SIDE_T_NAME);
        resourceIds.put(AppStrings.SIDE_F_NAME, StringIds.SIDE_F_NAME);
        resourceIds.put(AppStrings.SIDE_F_SHORT, StringIds.SIDE_F_SHORT);
        // A key absent from this table makes get return null and formatString log an error and
        // return null, so a newly added shared key needs a matching line here.
        resourceIds.put(AppStrings.ENTER, StringIds.ENTER);
        resourceIds.put(AppStrings.ABOUT_CONTACT_PHONE, StringIds.ABOUT_CONTACT_PHONE);
        resourceIds.put(AppStrings.REALIZED_P_L, StringIds.REALIZED_P_L);
        resourceIds.put(AppStrings.CHANGE, StringIds.CHANGE);
        resourceIds.put(AppStrings.CHANGE_PERCENTAGE, StringIds.CHANGE_PERCENTAGE);
        resourceIds.put(AppStrings.LIVE, StringIds.LIVE);
        resourceIds.put(AppStrings.RTH_PREV_VOLUME, StringIds.RTH_PREV_VOLUME);
        resourceIds.put(AppStrings.BOOK_TITLE, StringIds.BOOK_TITLE);
        resourceIds.put(AppStrings.SHORT_CONTRACT_REQ, StringIds.SHORT_CONTRACT_REQ);
        resourceIds.put(AppStrings.PAPER_ACCOUNT_NOT_SUPPORTED, StringIds.PAPER_ACCOUNT_NOT_SUPPORTED);
        resourceIds.put(AppStrings.ABOUT_NO_NETWORK_CONNECTION, StringIds.ABOUT_NO_NETWORK_CONNECTION);
        resourceIds.put(AppStrings.UNEXPECTED_ERROR, StringIds.UNEXPECTED_ERROR);
        resourceIds.put(AppStrings.SIGNATURE_SELECTION_CANCELED, StringIds.SIGNATURE_SELECTION_CANCELED);
        resourceIds.put(AppStrings.SELECT_CERTIFICATE, StringIds.SELECT_CERTIFICATE);
        resourceIds.put(AppStrings.NOTIFY_CONDITION_HAS_BEEN_SATISFIED, StringIds.NOTIFY_CONDITION_HAS_BEEN_SATISFIED);
        resourceIds.put(AppStrings.NO_CERTIFICATE_DATABASE, StringIds.NO_CERTIFICATE_DATABASE);
        resourceIds.put(AppStrings.CONTINUOUS_SCROLLING_REPEAT, StringIds.CONTINUOUS_SCROLLING_REPEAT);
        resourceIds.put(AppStrings.SNAPSHOT_WILL_MAKE_DELAY, StringIds.SNAPSHOT_WILL_MAKE_DELAY);
        resourceIds.put(AppStrings.POSITION_BANNER_MESS2, StringIds.POSITION_BANNER_MESS2);
        resourceIds.put(AppStrings.ACCOUNT_REMOVED_MESS, StringIds.ACCOUNT_REMOVED_MESS);
        resourceIds.put(AppStrings.AVCONDITION_CATCHER_VALIDATION, StringIds.AVCONDITION_CATCHER_VALIDATION);
        resourceIds.put(AppStrings.UNKNOWN_CONTRACT, StringIds.UNKNOWN_CONTRACT);
        resourceIds.put(AppStrings.PRICE_OUT_RANGE_ERROR_SETUP_MESS, StringIds.PRICE_OUT_RANGE_ERROR_SETUP_MESS);
        resourceIds.put(AppStrings.PRICE_OUT_RANGE_ERROR_CONID, StringIds.PRICE_OUT_RANGE_ERROR_CONID);
        resourceIds.put(AppStrings.CAN_NOT_LOAD_IMAGE, StringIds.CAN_NOT_LOAD_IMAGE);
        resourceIds.put(AppStrings.TA_NA, StringIds.TA_NA);
        resourceIds.put(AppStrings.CAN_NOT_LOAD_CERT_KEY, StringIds.CAN_NOT_LOAD_CERT_KEY);
        resourceIds.put(AppStrings.BAD_SV_IDENTITY, StringIds.BAD_SV_IDENTITY);
        resourceIds.put(AppStrings.TableAccountLinesDeltaNeutralRowInfoData, StringIds.TableAccountLinesDeltaNeutralRowInfoData);
        resourceIds.put(AppStrings.DF_SESSION_TAG, StringIds.DF_SESSION_TAG);
        resourceIds.put(AppStrings.BEST, StringIds.BEST);
        resourceIds.put(AppStrings.CUSTOM, StringIds.CUSTOM);
        resourceIds.put(AppStrings.IS_NOT_SUPPORTED_IN_STP_WITHOUT_VOLATILITY, StringIds.IS_NOT_SUPPORTED_IN_STP_WITHOUT_VOLATILITY);
        resourceIds.put(AppStrings.AUTO, StringIds.AUTO);
        resourceIds.put(AppStrings.DAY, StringIds.DAY);
        resourceIds.put(AppStrings.AL_MENU_WIKI_ONLINE, StringIds.AL_MENU_WIKI_ONLINE);
        resourceIds.put(AppStrings.AUC, StringIds.AUC);
        resourceIds.put(AppStrings.CLOSE, StringIds.CLOSE);
        resourceIds.put(AppStrings.GTD, StringIds.GTD);
        resourceIds.put(AppStrings.TAB_NO_DATA, StringIds.TAB_NO_DATA);
        resourceIds.put(AppStrings.LOGIN_TO_ACCOUNT, StringIds.LOGIN_TO_ACCOUNT);
        resourceIds.put(AppStrings.LOGOUT_FROM_ACCOUNT, StringIds.LOGOUT_FROM_ACCOUNT);
        resourceIds.put(AppStrings.FAQ_MENU_ITEM, StringIds.FAQ_MENU_ITEM);
        resourceIds.put(AppStrings.SUMMARY, StringIds.SUMMARY);
        resourceIds.put(AppStrings.CLOSE_2, StringIds.CLOSE_2);
        resourceIds.put(AppStrings.SYMBOL, StringIds.SYMBOL);
        resourceIds.put(AppStrings.ORDER_TYPE, StringIds.ORDER_TYPE);
        resourceIds.put(AppStrings.REFERENCE_EXCHANGE, StringIds.REFERENCE_EXCHANGE);
        resourceIds.put(AppStrings.BID_ASK_HIGH_LOW, StringIds.BID_ASK_HIGH_LOW);
        resourceIds.put(AppStrings.OPEN_HIGH_LOW, StringIds.OPEN_HIGH_LOW);
        resourceIds.put(AppStrings.TRAILING_PERCENT, StringIds.TRAILING_PERCENT);
        resourceIds.put(AppStrings.TRAILING_AMT, StringIds.TRAILING_AMT);
        resourceIds.put(AppStrings.PASSWORD_WARNING, StringIds.PASSWORD_WARNING);
        resourceIds.put(AppStrings.PASSWORD_WARNING_TWS, StringIds.PASSWORD_WARNING_TWS);
        resourceIds.put(AppStrings.ACCOUNT_STATUS, StringIds.ACCOUNT_STATUS);
        resourceIds.put(AppStrings.CAN_T_GET_PERMISSION, StringIds.CAN_T_GET_PERMISSION);
        resourceIds.put(AppStrings.NORMAL_HOURS_VOLUME_DISPLAY, StringIds.NORMAL_HOURS_VOLUME_DISPLAY);
        resourceIds.put(AppStrings.PREVENT_SWITCHING_TO_SAME_PREVIEW, StringIds.PREVENT_SWITCHING_TO_SAME_PREVIEW);
        resourceIds.put(AppStrings.PREVIEW_SUBTITLE, StringIds.PREVIEW_SUBTITLE);
        resourceIds.put(AppStrings.OREDER_PREVIEW_LABEL, StringIds.OREDER_PREVIEW_LABEL);
        resourceIds.put(AppStrings.AUTO_POINT_epsExclamation, StringIds.AUTO_POINT_epsExclamation);
        resourceIds.put(AppStrings.AUTO_STP, StringIds.AUTO_STP);
        resourceIds.put(AppStrings.FQ_LABEL, StringIds.FQ_LABEL);
        resourceIds.put(AppStrings.TICK_PERIOD_x, StringIds.TICK_PERIOD_x);
        resourceIds.put(AppStrings.BOOK_TRADER, StringIds.BOOK_TRADER);
        resourceIds.put(AppStrings.PREVENT_SWITCHING_TO_PREVIEW, StringIds.PREVENT_SWITCHING_TO_PREVIEW);
        resourceIds.put(AppStrings.ALERT, StringIds.ALERT);
        resourceIds.put(AppStrings.CAN_T_PARSE_SERVER_RESPONSE, StringIds.CAN_T_PARSE_SERVER_RESPONSE);
        resourceIds.put(AppStrings.CAN_NOT_DETERMINE_REQUEST_COMPONENT, StringIds.CAN_NOT_DETERMINE_REQUEST_COMPONENT);
        resourceIds.put(AppStrings.CAN_NOT_SEND_REQ_STATE_CLOSED, StringIds.CAN_NOT_SEND_REQ_STATE_CLOSED);
        resourceIds.put(AppStrings.CAN_T_SEND_REQUEST, StringIds.CAN_T_SEND_REQUEST);
        resourceIds.put(AppStrings.SESSION_TERMINATED, StringIds.SESSION_TERMINATED);
        resourceIds.put(AppStrings.SERVER_PROCESSING_ERROR, StringIds.SERVER_PROCESSING_ERROR);
        resourceIds.put(AppStrings.NO_COMPATIBLE_CLIENT_ERROR, StringIds.NO_COMPATIBLE_CLIENT_ERROR);
        resourceIds.put(AppStrings.USER_TERMINATED, StringIds.USER_TERMINATED);
        resourceIds.put(AppStrings.CAN_T_UPDATE_SESSION_ID, StringIds.CAN_T_UPDATE_SESSION_ID);
        resourceIds.put(AppStrings.PART_ORDERS_ARE_NOT_VALID_MESS, StringIds.PART_ORDERS_ARE_NOT_VALID_MESS);
        resourceIds.put(AppStrings.CAN_NOT_DETERMINE_PATH, StringIds.CAN_NOT_DETERMINE_PATH);
        resourceIds.put(AppStrings.OPERATION_FAIL_MESS, StringIds.OPERATION_FAIL_MESS);
        resourceIds.put(AppStrings.ALERT_EXTERNAL_RESPONSE_WITH_DESCRIPTION, StringIds.ALERT_EXTERNAL_RESPONSE_WITH_DESCRIPTION);
        resourceIds.put(AppStrings.OUTSIDE_RTH, StringIds.OUTSIDE_RTH);
        resourceIds.put(AppStrings.FUND_LABEL, StringIds.FUND_LABEL);
        resourceIds.put(AppStrings.BUY, StringIds.BUY);
        resourceIds.put(AppStrings.OUTSIDE_RTH_EPS_EXCLAMATION, StringIds.OUTSIDE_RTH_EPS_EXCLAMATION);
        resourceIds.put(AppStrings.BID, StringIds.BID);
        resourceIds.put(AppStrings.ASK, StringIds.ASK);
        resourceIds.put(AppStrings.QUINTUPLETREND_FMT, StringIds.QUINTUPLETREND_FMT);
        resourceIds.put(AppStrings.SYMBOL_CHANGE, StringIds.SYMBOL_CHANGE);
        resourceIds.put(AppStrings.BOND_EXCHANGES, StringIds.BOND_EXCHANGES);
        resourceIds.put(AppStrings.BOND_TYPE, StringIds.BOND_TYPE);
        resourceIds.put(AppStrings.DATE, StringIds.DATE);
        resourceIds.put(AppStrings.DETAILS, StringIds.DETAILS);
        resourceIds.put(AppStrings.MONTH, StringIds.MONTH);
        resourceIds.put(AppStrings.TAB_ORDERS, StringIds.TAB_ORDERS);
        resourceIds.put(AppStrings.YEAR, StringIds.YEAR);
        resourceIds.put(AppStrings.WEEK, StringIds.WEEK);
        resourceIds.put(AppStrings.SVLS, StringIds.SVLS);
        resourceIds.put(AppStrings.TICK_BASED, StringIds.TICK_BASED);
        resourceIds.put(AppStrings.TIME_LOG_, StringIds.TIME_LOG_);
        resourceIds.put(AppStrings.ORDERS_NOTE_CONID, StringIds.ORDERS_NOTE_CONID);
        resourceIds.put(AppStrings.ALL, StringIds.ALL);
        resourceIds.put(AppStrings.LOCATION, StringIds.LOCATION);
        resourceIds.put(AppStrings.CANCELED_2, StringIds.CANCELED_2);
        resourceIds.put(AppStrings.GUTFLY, StringIds.GUTFLY);
        resourceIds.put(AppStrings.HOLIDAY, StringIds.HOLIDAY);
        resourceIds.put(AppStrings.STOP_THRESHOLD_x, StringIds.STOP_THRESHOLD_x);
        resourceIds.put(AppStrings.LIMIT_THRESHOLD, StringIds.LIMIT_THRESHOLD);
        resourceIds.put(AppStrings.PRICE_ADJUST_PERCENT, StringIds.PRICE_ADJUST_PERCENT);
        resourceIds.put(AppStrings.OFFSET_x, StringIds.OFFSET_x);
        resourceIds.put(AppStrings.SLICE, StringIds.SLICE);
        resourceIds.put(AppStrings.ALREADY_SUBMITTED, StringIds.ALREADY_SUBMITTED);
        resourceIds.put(AppStrings.SCALE, StringIds.SCALE);
        resourceIds.put(AppStrings.ACCOUNT, StringIds.ACCOUNT);
        resourceIds.put(AppStrings.SPREAD, StringIds.SPREAD);
        resourceIds.put(AppStrings.QUESTION, StringIds.QUESTION);
        resourceIds.put(AppStrings.SPECIFIC, StringIds.SPECIFIC);
        resourceIds.put(AppStrings.TRAIL_STOP, StringIds.TRAIL_STOP);
        // Lookups use the key's equals and hashCode, so the caller must pass a value equal to the
        // constant used here, not just a similar name.
        resourceIds.put(AppStrings.LIMITx2, StringIds.LIMITx2);
        resourceIds.put(AppStrings.CAN_NOT_DETERMINE_SUPPORTED_FORMAT, StringIds.CAN_NOT_DETERMINE_SUPPORTED_FORMAT);
        resourceIds.put(AppStrings.DOWN, StringIds.DOWN);
        resourceIds.put(AppStrings.LOGIN_TO_CCP, StringIds.LOGIN_TO_CCP);
        resourceIds.put(AppStrings.CANCEL, StringIds.CANCEL);
        resourceIds.put(AppStrings.STOP, StringIds.STOP);
        resourceIds.put(AppStrings.TRAIL_LIMIT, StringIds.TRAIL_LIMIT);
        resourceIds.put(AppStrings.MKT, StringIds.MKT);
        resourceIds.put(AppStrings.LMT, StringIds.LMT);
        resourceIds.put(AppStrings.GTC, StringIds.GTC);
        resourceIds.put(AppStrings.MISSING_PARAMS, StringIds.MISSING_PARAMS);
        resourceIds.put(AppStrings.LIMIT, StringIds.LIMIT);
        resourceIds.put(AppStrings.MARKET, StringIds.MARKET);
        resourceIds.put(AppStrings.TRANSMI_T, StringIds.TRANSMI_T);
        resourceIds.put(AppStrings.MARKET_PRICE_DELIVERY_SWITCH_STATE_MESSAGE, StringIds.MARKET_PRICE_DELIVERY_SWITCH_STATE_MESSAGE);
        resourceIds.put(AppStrings.TRIGGER_PRICE, StringIds.TRIGGER_PRICE);
        resourceIds.put(AppStrings.OOB_TRAILING_LIMIT, StringIds.OOB_TRAILING_LIMIT);
        resourceIds.put(AppStrings.OOB_STOP_LIMIT, StringIds.OOB_STOP_LIMIT);
        resourceIds.put(AppStrings.QUANTITY, StringIds.QUANTITY);
        resourceIds.put(AppStrings.OCA_ORDER_TYPE_OPT_DESC, StringIds.OCA_ORDER_TYPE_OPT_DESC);
        resourceIds.put(AppStrings.OCA_ORDER_TYPE_TAE_DESC, StringIds.OCA_ORDER_TYPE_TAE_DESC);
        resourceIds.put(AppStrings.OCA_ORDER_TYPE_OTO_DESC, StringIds.OCA_ORDER_TYPE_OTO_DESC);
        resourceIds.put(AppStrings.OCA_ORDER_TYPE_TAO_DESC, StringIds.OCA_ORDER_TYPE_TAO_DESC);
        resourceIds.put(AppStrings.OCA_ORDER_TYPE_TRC_DESC, StringIds.OCA_ORDER_TYPE_TRC_DESC);
        resourceIds.put(AppStrings.OCA_ORDER_TYPE_TWP_DESC, StringIds.OCA_ORDER_TYPE_TWP_DESC);
        resourceIds.put(AppStrings.OCA_ORDER_TYPE_BKT_DESC, StringIds.OCA_ORDER_TYPE_BKT_DESC);
        resourceIds.put(AppStrings.OCA_ORDER_TYPE_BOO_DESC, StringIds.OCA_ORDER_TYPE_BOO_DESC);
        resourceIds.put(AppStrings.CENTRE, StringIds.CENTRE);
        resourceIds.put(AppStrings.RIGHT, StringIds.RIGHT);
        resourceIds.put(AppStrings.OPTION, StringIds.OPTION);
        resourceIds.put(AppStrings.AL_WARN_GOOD_AFTERtime, StringIds.AL_WARN_GOOD_AFTERtime);
        resourceIds.put(AppStrings.MENU_ACCOUNTS_TABLE_COMMISSIONS_PERCENTAGE, StringIds.MENU_ACCOUNTS_TABLE_COMMISSIONS_PERCENTAGE);
        resourceIds.put(AppStrings.UNKNOWN, StringIds.UNKNOWN);
        resourceIds.put(AppStrings.UNKNOWN_FEMININE, StringIds.UNKNOWN_FEMININE);
        resourceIds.put(AppStrings.ERROR, StringIds.ERROR);
        resourceIds.put(AppStrings.QUESTION_CONFIRMATION, StringIds.QUESTION_CONFIRMATION);
        resourceIds.put(AppStrings.QUESTION_INFORMATION, StringIds.QUESTION_INFORMATION);
        resourceIds.put(AppStrings.CONFIRMATION, StringIds.CONFIRMATION);
        resourceIds.put(AppStrings.InfObjectCheckBoxText, StringIds.InfObjectCheckBoxText);
        resourceIds.put(AppStrings.COMMON_OOPS, StringIds.COMMON_OOPS);
        resourceIds.put(AppStrings.InfObjectCommon, StringIds.InfObjectCommon);
        resourceIds.put(AppStrings.AP_INVALID_SEGMENT, StringIds.AP_INVALID_SEGMENT);
        resourceIds.put(AppStrings.INPUT_INVALID_FORMAT, StringIds.INPUT_INVALID_FORMAT);
        resourceIds.put(AppStrings.INPUT_INVALID_FORMAT_2, StringIds.INPUT_INVALID_FORMAT_2);
        resourceIds.put(AppStrings.FOREX, StringIds.FOREX);
        resourceIds.put(AppStrings.SEGMENT, StringIds.SEGMENT);
        resourceIds.put(AppStrings.RANGE_HIGH_LOW, StringIds.RANGE_HIGH_LOW);
        resourceIds.put(AppStrings.AP_CANCEL_DESCRIPTION, StringIds.AP_CANCEL_DESCRIPTION);
        resourceIds.put(AppStrings.login_box_title_app_name, StringIds.login_box_title_app_name);
        resourceIds.put(AppStrings.DAYCHNG, StringIds.DAYCHNG);
        resourceIds.put(AppStrings.EXERCISE, StringIds.EXERCISE);
        resourceIds.put(AppStrings.MEDIUM_DASH, StringIds.MEDIUM_DASH);
        resourceIds.put(AppStrings.InfoDialog_AUTO_HIDE, StringIds.InfoDialog_AUTO_HIDE);
        resourceIds.put(AppStrings.PAGES, StringIds.PAGES);
        resourceIds.put(AppStrings.DAYNET, StringIds.DAYNET);
        resourceIds.put(AppStrings.NET_LIQUIDATION, StringIds.NET_LIQUIDATION);
        resourceIds.put(AppStrings.TWS_NOT_RUNNING, StringIds.TWS_NOT_RUNNING);
        resourceIds.put(AppStrings.ODD_LOT_ENABLED, StringIds.ODD_LOT_ENABLED);
        resourceIds.put(AppStrings.ODD_LOT_DISABLED, StringIds.ODD_LOT_DISABLED);
        resourceIds.put(AppStrings.PORTFOOLIO_ITEMS_LABEL, StringIds.PORTFOOLIO_ITEMS_LABEL);
        resourceIds.put(AppStrings.INCOME, StringIds.INCOME);
        resourceIds.put(AppStrings.CAPITAL_GAINS, StringIds.CAPITAL_GAINS);
        resourceIds.put(AppStrings.DISPOSITIONS, StringIds.DISPOSITIONS);
        resourceIds.put(AppStrings.FOREIGN_TAX, StringIds.FOREIGN_TAX);
        resourceIds.put(AppStrings.MISCELLANEOUS, StringIds.MISCELLANEOUS);
        resourceIds.put(AppStrings.CAPITAL_GAINS_BUTTON, StringIds.CAPITAL_GAINS_BUTTON);
        resourceIds.put(AppStrings.EXPENSES, StringIds.EXPENSES);
        resourceIds.put(AppStrings.MMER_ORDER, StringIds.MMER_ORDER);
        resourceIds.put(AppStrings.OUTSIDE_RTH_EXCLAMATION, StringIds.OUTSIDE_RTH_EXCLAMATION);
        resourceIds.put(AppStrings.OUTSIDE_RTH_WARNING, StringIds.OUTSIDE_RTH_WARNING);
        resourceIds.put(AppStrings.WAIT, StringIds.WAIT);
        resourceIds.put(AppStrings.ADD, StringIds.ADD);
        resourceIds.put(AppStrings.USE_PHONE_AS_TOKEN, StringIds.USE_PHONE_AS_TOKEN);
        resourceIds.put(AppStrings.INVALID_OPERATION_CODE_VALUE, StringIds.INVALID_OPERATION_CODE_VALUE);
        resourceIds.put(AppStrings.THE_VALUE_HAS_BEEN_REJECTED, StringIds.THE_VALUE_HAS_BEEN_REJECTED);
        resourceIds.put(AppStrings.BASIS, StringIds.BASIS);
        resourceIds.put(AppStrings.TOTAL, StringIds.TOTAL);
        resourceIds.put(AppStrings.SIZE, StringIds.SIZE);
        resourceIds.put(AppStrings.cannotParsePrice, StringIds.cannotParsePrice);
        resourceIds.put(AppStrings.STOP_PRICE, StringIds.STOP_PRICE);
        // The allocation-method keys form one block only for reading; lookups treat every entry
        // independently.
        resourceIds.put(AppStrings.ALLOC_METHOD_EQUAL, StringIds.ALLOC_METHOD_EQUAL);
        resourceIds.put(AppStrings.ALLOC_METHOD_NET_LIQUIDATION, StringIds.ALLOC_METHOD_NET_LIQUIDATION);
        resourceIds.put(AppStrings.ALLOC_METHOD_PORCTANGES, StringIds.ALLOC_METHOD_PORCTANGES);
        resourceIds.put(AppStrings.ALLOC_METHOD_NET_LIQUIDATION_BASED, StringIds.ALLOC_METHOD_NET_LIQUIDATION_BASED);
        resourceIds.put(AppStrings.ALLOC_METHOD_DYNAMIC_REBALANCING, StringIds.ALLOC_METHOD_DYNAMIC_REBALANCING);
        resourceIds.put(AppStrings.ALLOC_METHOD_AVAILABLE_QUANTITY, StringIds.ALLOC_METHOD_AVAILABLE_QUANTITY);
        resourceIds.put(AppStrings.ALLOC_METHOD_AVAILABLE_EQUITY, StringIds.ALLOC_METHOD_AVAILABLE_EQUITY);
        resourceIds.put(AppStrings.ALLOC_METHOD_SHARES, StringIds.ALLOC_METHOD_SHARES);
        resourceIds.put(AppStrings.ALLOC_METHOD_PROROATE, StringIds.ALLOC_METHOD_PROROATE);
        resourceIds.put(AppStrings.ALLOC_METHOD_CASH, StringIds.ALLOC_METHOD_CASH);
        resourceIds.put(AppStrings.ALLOC_METHOD_PCT_CHANGE, StringIds.ALLOC_METHOD_PCT_CHANGE);
        resourceIds.put(AppStrings.FX_CONVERSION_EXPLANATION, StringIds.FX_CONVERSION_EXPLANATION);
        resourceIds.put(AppStrings.WARN_SEC_TYPE_NOT_LEVEL_II, StringIds.WARN_SEC_TYPE_NOT_LEVEL_II);
        resourceIds.put(AppStrings.SAFFYSER, StringIds.SAFFYSER);
        resourceIds.put(AppStrings.STO_ETB_SHORT_SELL_WARNING_MESS, StringIds.STO_ETB_SHORT_SELL_WARNING_MESS);
        resourceIds.put(AppStrings.CROSS_COLOR, StringIds.CROSS_COLOR);
        resourceIds.put(AppStrings.SHORT_ALLOWED, StringIds.SHORT_ALLOWED);
        resourceIds.put(AppStrings.SHORT_ENROLL, StringIds.SHORT_ENROLL);
        resourceIds.put(AppStrings.SHORT_NOT_AVAILABLE, StringIds.SHORT_NOT_AVAILABLE);
        resourceIds.put(AppStrings.SHOW_MY_ORDERS, StringIds.SHOW_MY_ORDERS);
        resourceIds.put(AppStrings.PRICE, StringIds.PRICE);
        resourceIds.put(AppStrings.SHOW_BUBBLES, StringIds.SHOW_BUBBLES);
        resourceIds.put(AppStrings.SALES_TAX, StringIds.SALES_TAX);
        resourceIds.put(AppStrings.PURCHASES, StringIds.PURCHASES);
        resourceIds.put(AppStrings.SICON_LABEL, StringIds.SICON_LABEL);
        resourceIds.put(AppStrings.AL_DESC_ZERO, StringIds.AL_DESC_ZERO);
        resourceIds.put(AppStrings.AL_DESC_ONE, StringIds.AL_DESC_ONE);
        resourceIds.put(AppStrings.AL_DESC_TWO, StringIds.AL_DESC_TWO);
        resourceIds.put(AppStrings.AL_DESC_THREE, StringIds.AL_DESC_THREE);
        resourceIds.put(AppStrings.AL_DESC_FOUR, StringIds.AL_DESC_FOUR);
        resourceIds.put(AppStrings.AL_DESC_FIVE, StringIds.AL_DESC_FIVE);
        resourceIds.put(AppStrings.AL_DESC_SIX, StringIds.AL_DESC_SIX);
        resourceIds.put(AppStrings.AL_DESC_SEVEN, StringIds.AL_DESC_SEVEN);
        resourceIds.put(AppStrings.AL_DESC_EIGHT, StringIds.AL_DESC_EIGHT);
        resourceIds.put(AppStrings.AL_DESC_NINE, StringIds.AL_DESC_NINE);
        resourceIds.put(AppStrings.AL_DESC_DOT, StringIds.AL_DESC_DOT);
        resourceIds.put(AppStrings.CASH, StringIds.CASH);
        resourceIds.put(AppStrings.INTEREST, StringIds.INTEREST);
        resourceIds.put(AppStrings.STOCK, StringIds.STOCK);
        resourceIds.put(AppStrings.TICK_MODE, StringIds.TICK_MODE);
        resourceIds.put(AppStrings.HALTED, StringIds.HALTED);
        resourceIds.put(AppStrings.FOREX_ORDERS_TYPE_LIST_DETAILS, StringIds.FOREX_ORDERS_TYPE_LIST_DETAILS);
        resourceIds.put(AppStrings.LIQUIDATION, StringIds.LIQUIDATION);
        resourceIds.put(AppStrings.BOND, StringIds.BOND);
        // Last entry of the general table; entries after this go into stringIds instead.
        resourceIds.put(AppStrings.CLIENT_WARNING, StringIds.CLIENT_WARNING);
        // the login failures' texts (control.LoginFailureReason) that have a resource
        stringIds.put(AppStrings.DISCONNECTED_BY_CONCURRENT_SESSION, atws.app.R.string.DISCONNECTED_BY_CONCURRENT_SESSION);

    }

    /**
     * Formats against stringIds, so keys registered only in resourceIds log an error and return
     * null here.
     */
    @Override
    public String formatResource(String key, Object... args) {
        return formatWithMap(key, stringIds, args);
    }

    /**
     * Formats against resourceIds; arguments are forwarded unchanged to ResourceStrings.format.
     */
    @Override
    public String formatString(String key, Object... args) {
        return formatWithMap(key, resourceIds, args);
    }

    /**
     * Uses stringIds, and unlike the format methods it does not log a miss.
     */
    @Override
    public String getString(String key) {
        return lookupString(key, stringIds);
    }

    /**
     * Returns null for an unmapped key without logging, so callers must handle null themselves.
     */
    public final String lookupString(String key, Map map) {
        Integer resId = (Integer) map.get(key);
        return resId == null ? null : ResourceStrings.getString(resId);
    }

    /**
     * The only lookup that logs a missing key; it returns null after logging rather than falling
     * back to the key text.
     */
    public final String formatWithMap(String key, Map map, Object... args) {
        Integer integerCode = (Integer) map.get(key);
        if (integerCode != null) {
            return ResourceStrings.format(integerCode, args);
        }
        Logger2.err("APlatformLang: failed to find Android resource ID for key=" + key);
        return null;
    }

    /**
     * Uses resourceIds, so it covers the large table, and a miss returns null silently.
     */
    @Override
    public String get(String key) {
        return lookupString(key, resourceIds);
    }
}
