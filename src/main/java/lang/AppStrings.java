/*
 * Looks up the app's texts by key through one PlatformLang that init stores in a static field,
 * with fallbacks so that something is still returned when no platform is set or a key has no text.
 * Each constant is a key whose value is its own name, so passing one to get yields either the
 * platform's text or the key itself. format uses the platform's formatter only when get finds the
 * key; otherwise it treats the argument as a String.format pattern. resolve and applyPlaceholders
 * turn "${name}" placeholders into texts, trying getString before get. load throws until init has
 * run, but the lookups work without it and fall back to keys.
 */
package lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's texts by key. The platform (init) supplies them: get and format read one table,
 * getString the other. "${name}" placeholders in a text stand for the platform's text of that
 * name. Without a platform a key stands for itself.
 */
public class AppStrings {

    /**
     * Each key's value is spelled exactly as its name, and that string is what reaches the
     * platform's lookups. Because get returns the key when it finds no text, get(CANCEL) without a
     * platform yields "CANCEL". Renaming a constant's value changes the key looked up, not only
     * what the fallback shows.
     */
    public static final String ABOUT_CONTACT_PHONE = "ABOUT_CONTACT_PHONE";
    public static final String ABOUT_NO_NETWORK_CONNECTION = "ABOUT_NO_NETWORK_CONNECTION";
    public static final String ACCOUNT = "ACCOUNT";
    public static final String ACCOUNT_REMOVED_MESS = "ACCOUNT_REMOVED_MESS";
    public static final String ACCOUNT_STATUS = "ACCOUNT_STATUS";
    public static final String ADD = "ADD";
    public static final String ALERT = "ALERT";
    public static final String ALERT_EXTERNAL_RESPONSE_WITH_DESCRIPTION = "ALERT_EXTERNAL_RESPONSE_WITH_DESCRIPTION";
    public static final String ALL = "ALL";
    public static final String ALLOC_METHOD_AVAILABLE_EQUITY = "ALLOC_METHOD_AVAILABLE_EQUITY";
    public static final String ALLOC_METHOD_AVAILABLE_QUANTITY = "ALLOC_METHOD_AVAILABLE_QUANTITY";
    public static final String ALLOC_METHOD_CASH = "ALLOC_METHOD_CASH";
    public static final String ALLOC_METHOD_DYNAMIC_REBALANCING = "ALLOC_METHOD_DYNAMIC_REBALANCING";
    public static final String ALLOC_METHOD_EQUAL = "ALLOC_METHOD_EQUAL";
    public static final String ALLOC_METHOD_NET_LIQUIDATION = "ALLOC_METHOD_NET_LIQUIDATION";
    public static final String ALLOC_METHOD_NET_LIQUIDATION_BASED = "ALLOC_METHOD_NET_LIQUIDATION_BASED";
    public static final String ALLOC_METHOD_PCT_CHANGE = "ALLOC_METHOD_PCT_CHANGE";
    public static final String ALLOC_METHOD_PORCTANGES = "ALLOC_METHOD_PORCTANGES";
    public static final String ALLOC_METHOD_PROROATE = "ALLOC_METHOD_PROROATE";
    public static final String ALLOC_METHOD_SHARES = "ALLOC_METHOD_SHARES";
    public static final String ALL_SEC_TYPES = "ALL_SEC_TYPES";
    public static final String ALREADY_SUBMITTED = "ALREADY_SUBMITTED";
    public static final String AL_DESC_DOT = "AL_DESC_DOT";
    public static final String AL_DESC_EIGHT = "AL_DESC_EIGHT";
    public static final String AL_DESC_FIVE = "AL_DESC_FIVE";
    public static final String AL_DESC_FOUR = "AL_DESC_FOUR";
    public static final String AL_DESC_NINE = "AL_DESC_NINE";
    public static final String AL_DESC_ONE = "AL_DESC_ONE";
    public static final String AL_DESC_SEVEN = "AL_DESC_SEVEN";
    public static final String AL_DESC_SIX = "AL_DESC_SIX";
    public static final String AL_DESC_THREE = "AL_DESC_THREE";
    public static final String AL_DESC_TWO = "AL_DESC_TWO";
    public static final String AL_DESC_ZERO = "AL_DESC_ZERO";
    public static final String AL_MENU_WIKI_ONLINE = "AL_MENU_WIKI_ONLINE";
    public static final String AL_WARN_GOOD_AFTERtime = "AL_WARN_GOOD_AFTERtime";
    public static final String AP_CANCEL_DESCRIPTION = "AP_CANCEL_DESCRIPTION";
    public static final String AP_INVALID_SEGMENT = "AP_INVALID_SEGMENT";
    public static final String ASK = "ASK";
    public static final String AUC = "AUC";
    public static final String AUTH_FAILED = "AUTH_FAILED";
    public static final String AUTH_FAILED_READ_ONLY = "AUTH_FAILED_READ_ONLY";
    public static final String AUTH_INTERNAL_ERROR = "AUTH_INTERNAL_ERROR";
    public static final String AUTO = "AUTO";
    public static final String AUTO_POINT_epsExclamation = "AUTO_POINT_epsExclamation";
    public static final String AUTO_STP = "AUTO_STP";
    public static final String AVCONDITION_CATCHER_VALIDATION = "AVCONDITION_CATCHER_VALIDATION";
    public static final String BAD_SV_IDENTITY = "BAD_SV_IDENTITY";
    public static final String BAG_NAME = "BAG_NAME";
    public static final String BASIS = "BASIS";
    public static final String BEST = "BEST";
    public static final String BID = "BID";
    public static final String BID_ASK_HIGH_LOW = "BID_ASK_HIGH_LOW";
    public static final String BOND = "BOND";
    public static final String BOND_EXCHANGES = "BOND_EXCHANGES";
    public static final String BOND_NAME = "BOND_NAME";
    public static final String BOND_TYPE = "BOND_TYPE";
    public static final String BOOK_TITLE = "BOOK_TITLE";
    public static final String BOOK_TRADER = "BOOK_TRADER";
    public static final String BUNDLED = "BUNDLED";
    public static final String BUY = "BUY";
    public static final String BUY_ORDERS = "BUY_ORDERS";
    public static final String CANCEL = "CANCEL";
    public static final String CANCELED_2 = "CANCELED_2";
    public static final String CANCEL_ORDERS_PREFIX = "CANCEL_ORDERS_PREFIX";
    public static final String CAN_NOT_DETERMINE_PATH = "CAN_NOT_DETERMINE_PATH";
    public static final String CAN_NOT_DETERMINE_REQUEST_COMPONENT = "CAN_NOT_DETERMINE_REQUEST_COMPONENT";
    public static final String CAN_NOT_DETERMINE_SUPPORTED_FORMAT = "CAN_NOT_DETERMINE_SUPPORTED_FORMAT";
    public static final String CAN_NOT_LOAD_CERT_KEY = "CAN_NOT_LOAD_CERT_KEY";
    public static final String CAN_NOT_LOAD_IMAGE = "CAN_NOT_LOAD_IMAGE";
    public static final String CAN_NOT_SEND_REQ_STATE_CLOSED = "CAN_NOT_SEND_REQ_STATE_CLOSED";
    public static final String CAN_T_GET_PERMISSION = "CAN_T_GET_PERMISSION";
    public static final String CAN_T_PARSE_SERVER_RESPONSE = "CAN_T_PARSE_SERVER_RESPONSE";
    public static final String CAN_T_SEND_REQUEST = "CAN_T_SEND_REQUEST";
    public static final String CAN_T_UPDATE_SESSION_ID = "CAN_T_UPDATE_SESSION_ID";
    public static final String CAPITAL_GAINS = "CAPITAL_GAINS";
    public static final String CAPITAL_GAINS_BUTTON = "CAPITAL_GAINS_BUTTON";
    public static final String CASH = "CASH";
    public static final String CENTRE = "CENTRE";
    public static final String CERTIFICATE_EXPIRED = "CERTIFICATE_EXPIRED";
    public static final String CERTIFICATE_NOT_VALID = "CERTIFICATE_NOT_VALID";
    public static final String CFD_FULL_NAME = "CFD_FULL_NAME";
    public static final String CHANGE = "CHANGE";
    public static final String CHANGE_PERCENTAGE = "CHANGE_PERCENTAGE";
    public static final String CHART_BAR = "CHART_BAR";
    public static final String CHART_CANDLE = "CHART_CANDLE";
    public static final String CHART_LINE = "CHART_LINE";
    public static final String CLIENT_WARNING = "CLIENT_WARNING";
    public static final String CLOSE = "CLOSE";
    public static final String CLOSE_2 = "CLOSE_2";
    public static final String COMBO_LEGS = "COMBO_LEGS";
    public static final String COMMODITY_FULL_NAME = "COMMODITY_FULL_NAME";
    public static final String COMMODITY_NAME = "COMMODITY_NAME";
    public static final String COMMON_OOPS = "COMMON_OOPS";
    public static final String CONFIRMATION = "CONFIRMATION";
    public static final String CONNECTION_LOST = "CONNECTION_LOST";
    public static final String CONTINUOUS_SCROLLING_REPEAT = "CONTINUOUS_SCROLLING_REPEAT";
    public static final String CROSS_COLOR = "CROSS_COLOR";
    public static final String CRYPTO_NAME = "CRYPTO_NAME";
    public static final String CUSTOM = "CUSTOM";
    public static final String DATE = "DATE";
    public static final String DAY = "DAY";
    public static final String DAYCHNG = "DAYCHNG";
    public static final String DAYNET = "DAYNET";
    public static final String DEFAULT_DISPLAY_NAME = "DEFAULT_DISPLAY_NAME";
    public static final String DEFAULT_LABEL = "DEFAULT_LABEL";
    public static final String DELAYED = "DELAYED";
    public static final String DELAYED_FROZEN = "DELAYED_FROZEN";
    public static final String DERIVED = "DERIVED";
    public static final String DETAILS = "DETAILS";
    public static final String DF_SESSION_TAG = "DF_SESSION_TAG";
    public static final String DISCONNECTED_BY_CONCURRENT_SESSION = "DISCONNECTED_BY_CONCURRENT_SESSION";
    public static final String DISPOSITIONS = "DISPOSITIONS";
    public static final String DOWN = "DOWN";
    public static final String DTC = "DTC";
    public static final String ENTER = "ENTER";
    public static final String ERROR = "ERROR";
    public static final String EXERCISE = "EXERCISE";
    public static final String EXPENSES = "EXPENSES";
    public static final String FAQ_MENU_ITEM = "FAQ_MENU_ITEM";
    public static final String FOK = "FOK";
    public static final String FOREIGN_TAX = "FOREIGN_TAX";
    public static final String FOREX = "FOREX";
    public static final String FOREX_FULL_NAME = "FOREX_FULL_NAME";
    public static final String FOREX_NAME = "FOREX_NAME";
    public static final String FOREX_ORDERS_TYPE_LIST_DETAILS = "FOREX_ORDERS_TYPE_LIST_DETAILS";
    public static final String FPASS_MESSAGE1 = "FPASS_MESSAGE1";
    public static final String FQ_LABEL = "FQ_LABEL";
    public static final String FROZEN = "FROZEN";
    public static final String FUND_LABEL = "FUND_LABEL";
    public static final String FUND_NAME = "FUND_NAME";
    public static final String FUTURES_NAME = "FUTURES_NAME";
    public static final String FUTURES_OPTIONS_NAME = "FUTURES_OPTIONS_NAME";
    public static final String FX_CONVERSION_EXPLANATION = "FX_CONVERSION_EXPLANATION";
    public static final String GENERAL_LOGIN_FAILED = "GENERAL_LOGIN_FAILED";
    public static final String GTC = "GTC";
    public static final String GTD = "GTD";
    public static final String GTX = "GTX";
    public static final String GUTFLY = "GUTFLY";
    public static final String HALTED = "HALTED";
    public static final String HOLIDAY = "HOLIDAY";
    public static final String INCOME = "INCOME";
    public static final String INCORRECT_MOBILE_AUTH_APP_CODE = "INCORRECT_MOBILE_AUTH_APP_CODE";
    public static final String INCORRECT_SECURITY_CODE = "INCORRECT_SECURITY_CODE";
    public static final String INDEX_FULL_NAME = "INDEX_FULL_NAME";
    public static final String INDEX_NAME = "INDEX_NAME";
    public static final String INDICATIVE = "INDICATIVE";
    public static final String INDIVIDUAL_OPTION_NAME = "INDIVIDUAL_OPTION_NAME";
    public static final String INPUT_INVALID_FORMAT = "INPUT_INVALID_FORMAT";
    public static final String INPUT_INVALID_FORMAT_2 = "INPUT_INVALID_FORMAT_2";
    public static final String INTEREST = "INTEREST";
    public static final String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    public static final String INVALID_OPERATION_CODE_VALUE = "INVALID_OPERATION_CODE_VALUE";
    public static final String INVALID_USERNAME_OR_PASSWORD = "INVALID_USERNAME_OR_PASSWORD";
    public static final String IOC = "IOC";
    public static final String IS_NOT_SUPPORTED_IN_STP_WITHOUT_VOLATILITY = "IS_NOT_SUPPORTED_IN_STP_WITHOUT_VOLATILITY";
    public static final String InfObjectCheckBoxText = "InfObjectCheckBoxText";
    public static final String InfObjectCommon = "InfObjectCommon";
    public static final String InfoDialog_AUTO_HIDE = "InfoDialog_AUTO_HIDE";
    public static final String KEY_B = "KEY_B";
    public static final String KEY_C = "KEY_C";
    public static final String KEY_F = "KEY_F";
    public static final String KEY_M = "KEY_M";
    public static final String KEY_N = "KEY_N";
    public static final String KEY_P = "KEY_P";
    public static final String KEY_V = "KEY_V";
    public static final String KEY_Y = "KEY_Y";
    public static final String LIMIT = "LIMIT";
    public static final String LIMIT_ON_CLOSE = "LIMIT_ON_CLOSE";
    public static final String LIMIT_THRESHOLD = "LIMIT_THRESHOLD";
    public static final String LIMITx2 = "LIMITx2";
    public static final String LIQUIDATION = "LIQUIDATION";
    public static final String LIT = "LIT";
    public static final String LIVE = "LIVE";
    public static final String LMT = "LMT";
    public static final String LOADING = "LOADING";
    public static final String LOCATION = "LOCATION";
    public static final String LOGIN_TIMEOUT = "LOGIN_TIMEOUT";
    public static final String LOGIN_TO_ACCOUNT = "LOGIN_TO_ACCOUNT";
    public static final String LOGIN_TO_CCP = "LOGIN_TO_CCP";
    public static final String LOGOUT_FROM_ACCOUNT = "LOGOUT_FROM_ACCOUNT";
    public static final String MARKET = "MARKET";
    public static final String MARKET_ON_CLOSE = "MARKET_ON_CLOSE";
    public static final String MARKET_PRICE_DELIVERY_SWITCH_STATE_MESSAGE = "MARKET_PRICE_DELIVERY_SWITCH_STATE_MESSAGE";
    public static final String MARKET_VALUE = "MARKET_VALUE";
    public static final String MEDIUM_DASH = "MEDIUM_DASH";
    public static final String MENU_ACCOUNTS_TABLE_COMMISSIONS_PERCENTAGE = "MENU_ACCOUNTS_TABLE_COMMISSIONS_PERCENTAGE";
    public static final String MIDPRICE = "MIDPRICE";
    public static final String MISCELLANEOUS = "MISCELLANEOUS";
    public static final String MISSING_PARAMS = "MISSING_PARAMS";
    public static final String MIT = "MIT";
    public static final String MKT = "MKT";
    public static final String MKT_PROTECT = "MKT_PROTECT";
    public static final String MMER_ORDER = "MMER_ORDER";
    public static final String MONTH = "MONTH";
    public static final String MULTIPLE_PAPER_ERROR = "MULTIPLE_PAPER_ERROR";
    public static final String NET_LIQUIDATION = "NET_LIQUIDATION";
    public static final String NONE_LABEL = "NONE_LABEL";
    public static final String NON_DISPLAYABLE = "NON_DISPLAYABLE";
    public static final String NORMAL_HOURS_VOLUME_DISPLAY = "NORMAL_HOURS_VOLUME_DISPLAY";
    public static final String NOTICE_MESSAGE = "NOTICE_MESSAGE";
    public static final String NOTIFY_CONDITION_HAS_BEEN_SATISFIED = "NOTIFY_CONDITION_HAS_BEEN_SATISFIED";
    public static final String NO_CERTIFICATE_DATABASE = "NO_CERTIFICATE_DATABASE";
    public static final String NO_COMPATIBLE_CLIENT_ERROR = "NO_COMPATIBLE_CLIENT_ERROR";
    public static final String NO_DETAILS_MESSAGE = "NO_DETAILS_MESSAGE";
    public static final String NO_PAPER_MAPPING = "NO_PAPER_MAPPING";
    public static final String NSE_SSL_REQUIRED = "NSE_SSL_REQUIRED";
    public static final String OCA_ORDER_TYPE_BKT_DESC = "OCA_ORDER_TYPE_BKT_DESC";
    public static final String OCA_ORDER_TYPE_BOO_DESC = "OCA_ORDER_TYPE_BOO_DESC";
    public static final String OCA_ORDER_TYPE_OPT_DESC = "OCA_ORDER_TYPE_OPT_DESC";
    public static final String OCA_ORDER_TYPE_OTO_DESC = "OCA_ORDER_TYPE_OTO_DESC";
    public static final String OCA_ORDER_TYPE_TAE_DESC = "OCA_ORDER_TYPE_TAE_DESC";
    public static final String OCA_ORDER_TYPE_TAO_DESC = "OCA_ORDER_TYPE_TAO_DESC";
    public static final String OCA_ORDER_TYPE_TRC_DESC = "OCA_ORDER_TYPE_TRC_DESC";
    public static final String OCA_ORDER_TYPE_TWP_DESC = "OCA_ORDER_TYPE_TWP_DESC";
    public static final String ODD_LOT_DISABLED = "ODD_LOT_DISABLED";
    public static final String ODD_LOT_ENABLED = "ODD_LOT_ENABLED";
    public static final String OFFSET_x = "OFFSET_x";
    public static final String OOB_STOP_LIMIT = "OOB_STOP_LIMIT";
    public static final String OOB_TRAILING_LIMIT = "OOB_TRAILING_LIMIT";
    public static final String OPEN_HIGH_LOW = "OPEN_HIGH_LOW";
    public static final String OPERATION_FAIL_MESS = "OPERATION_FAIL_MESS";
    public static final String OPG = "OPG";
    public static final String OPTION = "OPTION";
    public static final String OPTIONS_NAME = "OPTIONS_NAME";
    public static final String ORDERS_NOTE_CONID = "ORDERS_NOTE_CONID";
    public static final String ORDER_TYPE = "ORDER_TYPE";
    public static final String OREDER_PREVIEW_LABEL = "OREDER_PREVIEW_LABEL";
    public static final String OUTSIDE_RTH = "OUTSIDE_RTH";
    public static final String OUTSIDE_RTH_EPS_EXCLAMATION = "OUTSIDE_RTH_EPS_EXCLAMATION";
    public static final String OUTSIDE_RTH_EXCLAMATION = "OUTSIDE_RTH_EXCLAMATION";
    public static final String OUTSIDE_RTH_WARNING = "OUTSIDE_RTH_WARNING";
    public static final String PAGES = "PAGES";
    public static final String PAPER_ACCOUNT_NOT_SUPPORTED = "PAPER_ACCOUNT_NOT_SUPPORTED";
    public static final String PAPER_TRADING_NOT_ALLOWED = "PAPER_TRADING_NOT_ALLOWED";
    public static final String PART_ORDERS_ARE_NOT_VALID_MESS = "PART_ORDERS_ARE_NOT_VALID_MESS";
    public static final String PASSWORD_WARNING = "PASSWORD_WARNING";
    public static final String PASSWORD_WARNING_TWS = "PASSWORD_WARNING_TWS";
    public static final String PAX = "PAX";
    public static final String PNL_ACCOUNT = "PNL_ACCOUNT";
    public static final String PNL_ACCOUNT_DESCRIPTION = "PNL_ACCOUNT_DESCRIPTION";
    public static final String PNL_DAILY = "PNL_DAILY";
    public static final String PNL_DAY = "PNL_DAY";
    public static final String PNL_DAY_DESCRIPTION = "PNL_DAY_DESCRIPTION";
    public static final String PNL_REALIZED = "PNL_REALIZED";
    public static final String PNL_SUMMARY = "PNL_SUMMARY";
    public static final String PNL_TOTAL = "PNL_TOTAL";
    public static final String PNL_UNREALIZED = "PNL_UNREALIZED";
    public static final String PORTFOOLIO_ITEMS_LABEL = "PORTFOOLIO_ITEMS_LABEL";
    public static final String POSITION_BANNER_MESS2 = "POSITION_BANNER_MESS2";
    public static final String PREVENT_SWITCHING_TO_PREVIEW = "PREVENT_SWITCHING_TO_PREVIEW";
    public static final String PREVENT_SWITCHING_TO_SAME_PREVIEW = "PREVENT_SWITCHING_TO_SAME_PREVIEW";
    public static final String PREVIEW_SUBTITLE = "PREVIEW_SUBTITLE";
    public static final String PRICE = "PRICE";
    public static final String PRICE_ADJUST_PERCENT = "PRICE_ADJUST_PERCENT";
    public static final String PRICE_OUT_RANGE_ERROR_CONID = "PRICE_OUT_RANGE_ERROR_CONID";
    public static final String PRICE_OUT_RANGE_ERROR_SETUP_MESS = "PRICE_OUT_RANGE_ERROR_SETUP_MESS";
    public static final String PRIMARY = "PRIMARY";
    public static final String PROD_INVALID_FOR_PAPER = "PROD_INVALID_FOR_PAPER";
    public static final String PROD_PAPER_INVALID_CHOICE = "PROD_PAPER_INVALID_CHOICE";
    public static final String PROGRESS_MESSAGE = "PROGRESS_MESSAGE";
    public static final String PURCHASES = "PURCHASES";
    public static final String QUANTITY = "QUANTITY";
    public static final String QUESTION = "QUESTION";
    public static final String QUESTION_CONFIRMATION = "QUESTION_CONFIRMATION";
    public static final String QUESTION_INFORMATION = "QUESTION_INFORMATION";
    public static final String QUINTUPLETREND_FMT = "QUINTUPLETREND_FMT";
    public static final String RANGE_HIGH_LOW = "RANGE_HIGH_LOW";
    public static final String READ_ONLY_LOGIN_FAILED = "READ_ONLY_LOGIN_FAILED";
    public static final String REALIZED_P_L = "REALIZED_P_L";
    public static final String REALTIME = "REALTIME";
    public static final String REFERENCE_EXCHANGE = "REFERENCE_EXCHANGE";
    public static final String RELATIVE = "RELATIVE";
    public static final String REQUEST_FAILED = "REQUEST_FAILED";
    public static final String RETRY_BUTTON = "RETRY_BUTTON";
    public static final String RETRY_DISMISS_BUTTON = "RETRY_DISMISS_BUTTON";
    public static final String RETRY_MESSAGE = "RETRY_MESSAGE";
    public static final String RETRY_TITLE = "RETRY_TITLE";
    public static final String RIGHT = "RIGHT";
    public static final String RTH_PREV_VOLUME = "RTH_PREV_VOLUME";
    public static final String SAFFYSER = "SAFFYSER";
    public static final String SALES_TAX = "SALES_TAX";
    public static final String SCALE = "SCALE";
    public static final String SCANNER_COLUMN = "SCANNER_COLUMN";
    public static final String SECONDARY = "SECONDARY";
    public static final String SECURE_CONNECT_FAILED = "SECURE_CONNECT_FAILED";
    public static final String SECURITY_CODE_CARD_EXPIRED = "SECURITY_CODE_CARD_EXPIRED";
    public static final String SEGMENT = "SEGMENT";
    public static final String SELECT_CERTIFICATE = "SELECT_CERTIFICATE";
    public static final String SELL_ORDERS = "SELL_ORDERS";
    public static final String SERVER_PROCESSING_ERROR = "SERVER_PROCESSING_ERROR";
    public static final String SESSION_TERMINATED = "SESSION_TERMINATED";
    public static final String SHORT_ALLOWED = "SHORT_ALLOWED";
    public static final String SHORT_CONTRACT_REQ = "SHORT_CONTRACT_REQ";
    public static final String SHORT_ENROLL = "SHORT_ENROLL";
    public static final String SHORT_NOT_AVAILABLE = "SHORT_NOT_AVAILABLE";
    public static final String SHOW_BUBBLES = "SHOW_BUBBLES";
    public static final String SHOW_MY_ORDERS = "SHOW_MY_ORDERS";
    public static final String SICON_LABEL = "SICON_LABEL";
    public static final String SIDE_A_NAME = "SIDE_A_NAME";
    public static final String SIDE_B_LONG = "SIDE_B_LONG";
    public static final String SIDE_B_NAME = "SIDE_B_NAME";
    public static final String SIDE_B_SHORT = "SIDE_B_SHORT";
    public static final String SIDE_C_NAME = "SIDE_C_NAME";
    public static final String SIDE_D_NAME = "SIDE_D_NAME";
    public static final String SIDE_E_NAME = "SIDE_E_NAME";
    public static final String SIDE_E_SHORT = "SIDE_E_SHORT";
    public static final String SIDE_F_NAME = "SIDE_F_NAME";
    public static final String SIDE_F_SHORT = "SIDE_F_SHORT";
    public static final String SIDE_I_NAME = "SIDE_I_NAME";
    public static final String SIDE_L_NAME = "SIDE_L_NAME";
    public static final String SIDE_R_NAME = "SIDE_R_NAME";
    public static final String SIDE_S_LONG = "SIDE_S_LONG";
    public static final String SIDE_S_NAME = "SIDE_S_NAME";
    public static final String SIDE_S_SHORT = "SIDE_S_SHORT";
    public static final String SIDE_T_NAME = "SIDE_T_NAME";
    public static final String SIDE_U_NAME = "SIDE_U_NAME";
    public static final String SIDE_V_NAME = "SIDE_V_NAME";
    public static final String SIDE_X_NAME = "SIDE_X_NAME";
    public static final String SIGNATURE_SELECTION_CANCELED = "SIGNATURE_SELECTION_CANCELED";
    public static final String SIZE = "SIZE";
    public static final String SLICE = "SLICE";
    public static final String SNAPSHOT = "SNAPSHOT";
    public static final String SNAPSHOT_WILL_MAKE_DELAY = "SNAPSHOT_WILL_MAKE_DELAY";
    public static final String SPECIFIC = "SPECIFIC";
    public static final String SPREAD = "SPREAD";
    public static final String SSO_LOGIN_BUTTON = "SSO_LOGIN_BUTTON";
    public static final String STOCK = "STOCK";
    public static final String STOCK_FULL_NAME = "STOCK_FULL_NAME";
    public static final String STOCK_NAME = "STOCK_NAME";
    public static final String STOP = "STOP";
    public static final String STOP_LIMIT = "STOP_LIMIT";
    public static final String STOP_PRICE = "STOP_PRICE";
    public static final String STOP_THRESHOLD_x = "STOP_THRESHOLD_x";
    public static final String STO_ETB_SHORT_SELL_WARNING_MESS = "STO_ETB_SHORT_SELL_WARNING_MESS";
    public static final String STP_PROTECT = "STP_PROTECT";
    public static final String STR_Custom = "STR_Custom";
    public static final String SUMMARY = "SUMMARY";
    public static final String SVLS = "SVLS";
    public static final String SYMBOL = "SYMBOL";
    public static final String SYMBOL_CHANGE = "SYMBOL_CHANGE";
    public static final String TAB_NO_DATA = "TAB_NO_DATA";
    public static final String TAB_ORDERS = "TAB_ORDERS";
    public static final String TA_NA = "TA_NA";
    public static final String THE_VALUE_HAS_BEEN_REJECTED = "THE_VALUE_HAS_BEEN_REJECTED";
    public static final String TICK_BASED = "TICK_BASED";
    public static final String TICK_MODE = "TICK_MODE";
    public static final String TICK_PERIOD_x = "TICK_PERIOD_x";
    public static final String TIME_LOG_ = "TIME_LOG_";
    public static final String TODAY = "TODAY";
    public static final String TOTAL = "TOTAL";
    public static final String TRAILING_AMT = "TRAILING_AMT";
    public static final String TRAILING_PERCENT = "TRAILING_PERCENT";
    public static final String TRAILING_STOP = "TRAILING_STOP";
    public static final String TRAILING_STOP_LIMIT = "TRAILING_STOP_LIMIT";
    public static final String TRAIL_LIMIT = "TRAIL_LIMIT";
    public static final String TRAIL_STOP = "TRAIL_STOP";
    public static final String TRANSMI_T = "TRANSMI_T";
    public static final String TRIGGER_PRICE = "TRIGGER_PRICE";
    public static final String TST_LOGIN_FAILED = "TST_LOGIN_FAILED";
    public static final String TWS_NOT_RUNNING = "TWS_NOT_RUNNING";
    public static final String TableAccountLinesDeltaNeutralRowInfoData = "TableAccountLinesDeltaNeutralRowInfoData";
    public static final String UNCONFIRMED_EMAIL = "UNCONFIRMED_EMAIL";
    public static final String UNEXPECTED_ERROR = "UNEXPECTED_ERROR";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String UNKNOWN_CONTRACT = "UNKNOWN_CONTRACT";
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";
    public static final String UNKNOWN_FEMININE = "UNKNOWN_FEMININE";
    public static final String USER_TERMINATED = "USER_TERMINATED";
    public static final String USE_PHONE_AS_TOKEN = "USE_PHONE_AS_TOKEN";
    public static final String VERSION_3 = "VERSION_3";
    public static final String VERSION_4 = "VERSION_4";
    public static final String VERSION_4_1 = "VERSION_4_1";
    public static final String VERSION_4_2 = "VERSION_4_2";
    public static final String VERSION_5 = "VERSION_5";
    public static final String VERSION_5_1 = "VERSION_5_1";
    public static final String VERSION_5_2A = "VERSION_5_2A";
    public static final String VERSION_5_2A_ALT = "VERSION_5_2A_ALT";
    public static final String VERSION_5_2I = "VERSION_5_2I";
    public static final String VERSION_5_2I_ALT = "VERSION_5_2I_ALT";
    public static final String VERSION_6 = "VERSION_6";
    public static final String VIRTUAL = "VIRTUAL";
    public static final String WAIT = "WAIT";
    public static final String WARNING_MESSAGE = "WARNING_MESSAGE";
    public static final String WARNING_TITLE = "WARNING_TITLE";
    public static final String WARN_SEC_TYPE_NOT_LEVEL_II = "WARN_SEC_TYPE_NOT_LEVEL_II";
    public static final String WARRANT_FULL_NAME = "WARRANT_FULL_NAME";
    public static final String WARRANT_NAME = "WARRANT_NAME";
    public static final String WEEK = "WEEK";
    public static final String YEAR = "YEAR";
    public static final String cancelLabel = "cancelLabel";
    public static final String cannotParsePrice = "cannotParsePrice";
    public static final String genericError = "genericError";
    public static final String login_box_title_app_name = "login_box_title_app_name";

    /**
     * Matches only a whole "${...}" made of ASCII letters, digits and underscores, and captures
     * the name inside. "${CANCEL}" gives group 1 "CANCEL". "${A-B}" or "x ${A}" do not match,
     * because matches() needs the full string.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_]+)\\}");

    /**
     * Every static method of this class and its subclasses reads this single field, so whatever
     * init stores last governs all later lookups. While it is null, get, getString and resolve
     * return the key or name, translate returns null, and format uses String.format.
     */
    private static PlatformLang s_platform;

    /**
     * Protected so that the subclasses in l10n (AppStrings and L10N) can extend this class, while
     * all use goes through the static members.
     */
    protected AppStrings() {
    }

    /**
     * Replaces any platform set before. init(null) returns every lookup to the key fallback and
     * makes load throw again.
     */
    public static void init(PlatformLang platform) {
        s_platform = platform;
    }

    /** Checks that the platform is there; the texts are read on demand. */
    public static void load() {
        // This is the only check that init ran. get, format and the others do not call it, and
        // without a platform they fall back silently.
        if (s_platform == null) {
            throw new IllegalStateException("AppStrings.init was not called");
        }
    }

    /** The text of the key; the key itself where the platform has none (names such as a TIF's stay shown). */
    public static String get(String key) {
        // A platform that has no text for the key returns null here, which the next line treats
        // the same as having no platform.
        String text = s_platform != null ? s_platform.get(key) : null;
        // The key is returned as-is, so a missing text shows up as its key name rather than as
        // null or an empty string.
        return text != null ? text : key;
    }

    /**
     * Unlike get, a null from the platform is passed straight through. The key is returned only
     * when no platform is set, so callers must handle null whenever init has run.
     */
    public static String getString(String key) {
        return s_platform != null ? s_platform.getString(key) : key;
    }

    /** The text of a message id, or null when it has none. */
    public static String translate(String key) {
        // Returns null in both cases where get would fall back to the key, so the caller can tell
        // "no text" from a text that equals its key.
        return s_platform != null ? s_platform.getString(key) : null;
    }

    /**
     * Formats the text of a key with the arguments; a string that is not a key is used as the
     * pattern itself.
     */
    public static String format(String keyOrPattern, Object... args) {
        // The key test goes through the platform's get table, so a key that has text only in the
        // getString table is not found here and falls through to String.format.
        if (s_platform != null && s_platform.get(keyOrPattern) != null) {
            // The platform receives the key, not its text, and does the formatting itself.
            return s_platform.formatString(keyOrPattern, args);
        }
        // With no platform, or an unknown key, the argument is the pattern. For example,
        // format("%d of %d", 2, 5) gives "2 of 5". A key name without % signs comes back
        // unchanged, and extra arguments are ignored. A stray % makes String.format throw an
        // IllegalFormatException, and a null pattern reaching this line throws a
        // NullPointerException.
        return String.format(keyOrPattern, args);
    }

    /** The texts joined by single spaces. */
    public static String combine(String... parts) {
        // Zero parts, or only null parts, give "".
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Null parts are skipped entirely, so combine("a", null, "b") gives "a b" with a
            // single space.
            if (part == null) {
                continue;
            }
            // The separator depends on whether anything has been written so far, not on whether
            // the part is empty. An empty string after a text still adds a space: combine("a", "",
            // "b") gives "a  b" with two spaces, whereas a leading "" adds nothing.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /** The value of a "${name}" placeholder (or a bare name): the platform's text, else the name. */
    public static String resolve(String placeholder) {
        // A null placeholder is answered with null rather than being looked up.
        if (placeholder == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(placeholder);
        // A string that is not a full "${...}" is used whole as the name. So "CANCEL" and
        // "${CANCEL}" both look up CANCEL, while "${A-B}" is looked up literally as "${A-B}".
        String name = m.matches() ? m.group(1) : placeholder;
        String value = null;
        if (s_platform != null) {
            // The getString table wins. get is consulted only when getString has no text, so a
            // name that exists in both tables resolves to its getString text.
            value = s_platform.getString(name);
            if (value == null) {
                value = s_platform.get(name);
            }
        }
        // The fallback is the bare name, with the brackets dropped. Without a platform,
        // resolve("${CANCEL}") returns "CANCEL".
        return value != null ? value : name;
    }

    /**
     * The same lookup as resolve, under another name.
     */
    public static String getValue(String placeholder) {
        return resolve(placeholder);
    }

    /** Replaces each given placeholder in the text by its value. */
    public static String applyPlaceholders(String text, String... placeholders) {
        // A null text gives null before any placeholder is looked up.
        if (text == null) {
            return null;
        }
        String result = text;
        // Placeholders are applied in the order given, each to the result of the ones before. If
        // the value of "${A}" contains "${B}" and "${B}" comes later in the list, that inserted
        // "${B}" is replaced too. With no placeholders, the text is returned unchanged.
        for (String p : placeholders) {
            // String.replace is literal, not a regex, and replaces every occurrence. Unresolved
            // placeholders still change: with no platform, "Tap ${OK}" becomes "Tap OK". A null
            // entry in placeholders makes this call throw a NullPointerException, because
            // resolve(null) returns null and replace rejects a null target.
            result = result.replace(p, resolve(p));
        }
        return result;
    }

    /**
     * Single-placeholder form of applyPlaceholders; the same result for the same arguments.
     */
    public static String replacePlaceholder(String text, String placeholder) {
        return applyPlaceholders(text, placeholder);
    }

    /**
     * Single-placeholder form of applyPlaceholders, identical to replacePlaceholder.
     */
    public static String substitute(String text, String placeholder) {
        return applyPlaceholders(text, placeholder);
    }

    /**
     * Single-placeholder form of applyPlaceholders, identical to replacePlaceholder.
     */
    public static String replaceToken(String text, String placeholder) {
        return applyPlaceholders(text, placeholder);
    }

    /**
     * Single-placeholder form of applyPlaceholders, identical to replacePlaceholder. A text
     * containing the placeholder several times has every occurrence replaced.
     */
    public static String replaceMacro(String text, String placeholder) {
        return applyPlaceholders(text, placeholder);
    }
}
