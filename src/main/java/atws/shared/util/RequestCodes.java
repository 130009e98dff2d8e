/*
 * Holds the int codes that screens pass to startActivityForResult and then compare in
 * onActivityResult. They are compile-time constants, so each class that reads one gets the value
 * inlined, and a changed value takes effect there only after that class is recompiled. Four names
 * are aliases of other codes rather than values of their own.
 */
package atws.shared.util;

/**
 * Request codes of startActivityForResult and the result codes that screens send back. Each is distinct and
 * above the framework results (RESULT_OK = -1, RESULT_CANCELED = 0, RESULT_FIRST_USER = 1) and the
 * literal result codes the screens use (10), but CONDITION_EDITOR: the alert editor starts the condition editor
 * with it and reads the new condition's answer as ADD_CONDITION; and RESULT_OCA_CHANGED: the OCA screen answers
 * OCA_RESULT, which the order entry's OCA row reads under that name.
 */
public final class RequestCodes {

    /**
     * Codes start at 100, clear of the framework results and the screens' literal 10. Each
     * following line takes the next number unless it is an alias, so 110, 154 and 163 are left out
     * where aliases stand.
     */
    public static final int ADD_CONDITION = 100;
    public static final int ADD_SCANNER = 101;
    public static final int BIOMETRIC_ENROLL = 102;
    public static final int BOTTOM_NAV_MENU_REQUEST = 103;
    public static final int CLOSE_CALLER_REQUEST_CODE = 104;
    public static final int CLOSE_CURRENCIES = 105;
    public static final int COLUMNS_EDIT = 106;
    public static final int COLUMN_CHOOSER = 107;
    public static final int COMBO = 108;
    public static final int CONDITIONS_RESULT = 109;
    /**
     * Equals ADD_CONDITION (100), so a check for either name matches both requests. A switch can
     * carry only one of the two as a case label, since Java rejects duplicate case constants.
     */
    public static final int CONDITION_EDITOR = ADD_CONDITION;
    public static final int CONFIGURE_COLUMNS = 111;
    public static final int CONTRACT_DETAILS = 112;
    public static final int CONTRACT_SCREEN = 113;
    public static final int CONTRACT_SEARCH = 114;
    public static final int CONTRACT_SELECT = 115;
    public static final int DIALOG_RESULT = 116;
    public static final int DIRECT_DEBIT = 117;
    public static final int DIRECT_DEBIT_AUTH = 118;
    public static final int EDIT_COLUMNS = 119;
    public static final int EDIT_CONDITION = 120;
    public static final int EDIT_MKT_DATA_COLUMNS = 121;
    public static final int EDIT_SCANNER = 122;
    public static final int EDIT_SCANNER_LIST = 123;
    public static final int ESG_SETTINGS = 124;
    public static final int EXIT_STRATEGY = 125;
    public static final int F = 126;
    public static final int FILE_CHOOSER = 127;
    public static final int FUNDAMENTALS_WEB_APP = 128;
    public static final int HOME_REFRESH_REQUEST = 129;
    public static final int LOCAL_SEARCH = 130;
    public static final int LOGIN_REQUEST_CODE = 131;
    public static final int NAV_MENU_EDITOR = 132;
    public static final int NO_RELOAD_ON_CANCEL = 133;
    public static final int OCA_RESULT = 134;
    public static final int OPEN_MORE_URL = 135;
    public static final int OPEN_WEBAPP = 136;
    public static final int OPTIONS = 137;
    public static final int OPTION_CHAIN_REQUEST_CODE = 138;
    public static final int ORDER_CONDITIONS_RESULT_CODE = 139;
    public static final int ORDER_SUBMIT_REQUEST = 140;
    public static final int PAGE_REFRESH_REQUEST = 141;
    public static final int PICK_INSTRUMENT = 142;
    public static final int PICK_SCANNER_TYPE = 143;
    public static final int REDIRECT_ON_FINISH = 144;
    public static final int REFRESH_IMPACT_LENS = 145;
    public static final int REFRESH_REQUEST = 146;
    public static final int REFRESH_WEB_APP = 147;
    public static final int REQUEST_CONTRACT_DETAILS = 148;
    public static final int REQUEST_DELAYED_ADD = 149;
    public static final int REQUEST_EDIT_PAGE = 150;
    public static final int REQUEST_SCANNER_INSTRUMENT = 151;
    public static final int REQUEST_SEARCH = 152;
    public static final int RESTART = 153;
    /**
     * Equals OCA_RESULT (134), so the same rule holds: one case label serves both names.
     */
    public static final int RESULT_OCA_CHANGED = OCA_RESULT;
    public static final int SCANNERS_CHANGED = 155;
    public static final int SCANNER_DETAILS = 156;
    public static final int SCANNER_EDIT = 157;
    public static final int SEARCH = 158;
    public static final int SELECT_CONTRACT = 159;
    public static final int SELECT_INSTRUMENT = 160;
    public static final int SELECT_SCANNER_TYPE = 161;
    public static final int SIGN_UP = 162;
    /**
     * Equals REQUEST_EDIT_PAGE (150), as s_symbolsEdited below does too, so three names share 150
     * and an onActivityResult switch can list only one of them.
     */
    public static final int SYMBOLS_EDIT = REQUEST_EDIT_PAGE; // the page editor that BaseQuotesFragment.openEditPage starts
    public static final int SYMBOL_SEARCH = 164;
    public static final int TABS_EDIT = 165;
    public static final int TAB_EDIT = 166;
    public static final int TRADING_SETTINGS = 167;
    public static final int TRADING_SETTINGS_NOT_SUBMITTABLE = 168;
    public static final int TRANSACTIONS = 169;
    public static final int WATCHLIST_LIBRARY = 170;
    /**
     * The lower-case name stands as it is. At 171 it is the highest code, and every value here
     * fits well inside the 16 bits that androidx fragments allow for request codes.
     */
    public static final int confirmDeviceCredential = 171;
    /**
     * Fourth alias, again 150: a result arriving with requestCode 150 reads as REQUEST_EDIT_PAGE,
     * SYMBOLS_EDIT and this name alike.
     */
    public static final int s_symbolsEdited = REQUEST_EDIT_PAGE;

    /**
     * Private constructor: the class holds only constants and is never instantiated.
     */
    private RequestCodes() {
    }
}
