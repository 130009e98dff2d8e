package login;

import atws.shared.persistent.MiscUrlStorage;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.SsoToken;
import com.connection.auth2.TokenDataHolder;
import com.connection.connect.ICredentials;

import common.Crypto;
import text.StringUtils;

import control.ConnectionController;

import generator.IndexedStringBuilder;

import java.io.Serializable;

import utils.AlertManager;
import utils.Base64Util;

/**
 * Bean to hold the login data of a user.
 */
public class UserCredentials implements ICredentials, Serializable {

    /**
     * The demo instances are built during class initialisation, and each constructor call encrypts
     * its login with ConnectionController's login key. Loading this class therefore needs that
     * controller and key to be available.
     */
    public static final UserCredentials EDEMO = new UserCredentials("edemo", "demouser");
    public static final UserCredentials DEMO_TWS = new UserCredentials("demo_tws", "demo1234");
    /**
     * isEmptyInstance compares against this instance by identity, so another instance built with
     * the same empty strings does not count as EMPTY.
     */
    public static final UserCredentials EMPTY = new UserCredentials("", "");
    /**
     * encryptLogin passes null through, so this instance keeps a null login. isNullOrEmpty
     * recognises it only by identity.
     */
    public static final UserCredentials NULL_CREDENTIALS = new UserCredentials(null, null);
    public static final UserCredentials[] DEMO_ACCOUNTS = {
        EDEMO,
        new UserCredentials("pdemo", "demouser"),
        new UserCredentials("fdemo", "demouser"),
        new UserCredentials("fxdemo", "demouser"),
        new UserCredentials("idemo", "demouser"),
        new UserCredentials("pmdemo", "demouser"),
        new UserCredentials("mcdemo", "demouser"),
        new UserCredentials("mdemo", "demouser"),
        new UserCredentials("cdemo", "demouser"),

    };

    public String aliasUserName;

    public String alternateLogin;

    public final boolean readOnly;

    /**
     * Credentials for the demo login flow.
     */
    public UserCredentialsForDemoEmail demoCredentials;
    
    public String login;

    /** A free-trial user; it sends no competing decision. */
    public boolean freeTrial;

    /** The login goes through the single identity (login type 4). */
    public boolean ibcidLogin;

    /** Extra parameters of the login (EXTRA_PARAMS); null when none. */
    public java.util.Map extraParams;
    public LoadedTokenDataList loadedTokenData;
    public String paperUserName;
    
    public SsoToken password;
    
    public boolean paperTrading;

    /**
     * Flag passed along with the credentials.
     */
    public Boolean flag;

    public UserCredentials(String login, String password) {
        this(login, password, null, false);
    }

    public UserCredentials(String login, String password, LoadedTokenDataList loadedTokenData, boolean paperTrading) {
        this(login, password, loadedTokenData, paperTrading, false);
    }

    public UserCredentials(String login, String password, LoadedTokenDataList loadedTokenData,
                           boolean paperTrading, boolean flag) {
        // This constructor always passes false for readOnly.
        this(login, password, loadedTokenData, paperTrading, false, flag);
    }

    public UserCredentials(String login, String password, LoadedTokenDataList loadedTokenData,
                           boolean paperTrading, boolean readOnly, boolean flag) {
        // The login is stored only in encrypted form. Every reader must go through decryptLogin,
        // as getLogin does.
        this.login = encryptLogin(login);
        // A null list is replaced by an empty one, so clearTokens can call clear directly as long
        // as the public field is not later set to null.
        this.loadedTokenData = loadedTokenData == null ? new LoadedTokenDataList() : loadedTokenData;
        this.password = AlertManager.encryptToken(password);
        this.paperTrading = paperTrading;
        this.readOnly = readOnly;
        this.flag = flag;
    }

    public static boolean isPrintableChar(char c) {
        // This is true only for ASCII '!' through '~'. Space, control characters, DEL and anything
        // at 127 or above are rejected.
        return (Character.toLowerCase(c) > ' ' && c < 127);
    }

    public static boolean isValidUserName(String userName) {
        // Empty names fail because of the '+'. A null name throws, since matches is called on it.
        return userName.matches("[a-zA-Z0-9._-]+");
    }

    public static boolean isDemoUser(String login) {
        if (login != null) {
            for (UserCredentials element : DEMO_ACCOUNTS) {
                // Each demo account's login is decrypted on every comparison, because the fields
                // hold ciphertext.
                if (element.getLogin().equals(login)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Demo login credentials use the demo_tws login together with a demo e-mail.
     * {@link UserCredentialsForDemoEmail}
     *
     * @param ctx credentials
     * @return true if the credentials are for the demo_tws login and carry a demo e-mail
     */
    public static boolean isDemoCredentials(UserCredentials ctx) {
        if (ctx == null) {
            return false;
        } else {
            // Both conditions must hold: the login must equal the demo_tws login, and a non-empty
            // demo e-mail must be present.
            return StringUtils.areEqual(ctx.getLogin(), DEMO_TWS.getLogin()) && StringUtils.isNotEmpty(ctx.getDemoEmail());
        }
    }

    public static boolean isInvalidUserName(String userName) {
        return !isValidUserName(userName);
    }

    /**
     * Check that passed user credentials equals to default user credentials.
     *
     * @param userCredentials - user credentials to check.
     * @return true if {@code userCredentials} are same as user credentials for demo mode.
     */
    public static boolean isSameAsDefault(UserCredentials userCredentials) {
        // A plain demo_tws login, with no demo e-mail, counts as the default only while
        // MiscUrlStorage is not active.
        return userCredentials == DEMO_TWS || isDemoCredentials(userCredentials) || (
                StringUtils.areEqual(userCredentials.getLogin(), DEMO_TWS.getLogin()) && !MiscUrlStorage.isActive());
    }

    /**
     * @param userCredentials Credentials to check for.
     * @return true if provided credentials either null or NULL_CREDENTIALS.
     */
    /** The credentials the app started with; the platform's start clears them (null). */
    private static volatile UserCredentials s_credentials;

    public static void setCredentials(UserCredentials credentials) {
        s_credentials = credentials;
    }

    /** A login by QR code waits for the user to scan it: its errors show no error screen. */
    private volatile boolean m_qrPending;

    public boolean isQrPending() {
        return m_qrPending;
    }

    /** Credentials naming only an account (its id as the login), for the account check of AccountInfoLoader. */
    public static UserCredentials forAccount(String accountId) {
        return new UserCredentials(accountId, "");
    }

    public static boolean isNullOrEmpty(UserCredentials userCredentials) {
        // This is an identity check. The EMPTY instance, or any other instance with empty strings,
        // returns false.
        return userCredentials == null ||
               userCredentials == UserCredentials.NULL_CREDENTIALS;
    }

    /**
     * @param activeCtx Credentials used by current server connection.
     * @return true if the credentials have a distinct paper login and server events are enabled.
     */
    public static boolean isServerEventsEnabled(ICredentials activeCtx) {
        return activeCtx != null &&
               activeCtx.hasDistinctPaperLogin() &&
               ConnectionController.getInstance().getServerEventsInstance().isProdLikePaper();
    }

    /**
     * Names that match the allowed character set get an "S" prefix. Any other name is Base64
     * encoded with a "b64:" prefix. For example, ("user1", "t1") gives "Suser1/17/t1".
     */
    public static String encodeKey(String userName, String token) {
        StringBuilder sb = new StringBuilder();
        if (isInvalidUserName(userName)) {
            sb.append(encodeBase64Prefixed(userName));
        } else {
            sb.append("S").append(userName);
        }
        sb.append("/").append(17).append("/").append(token);
        return sb.toString();
    }

    public static boolean isEmail(String userName) {
        // This requires exactly one '@' with at least one character on each side. Nothing after
        // the '@' is checked further.
        return userName != null && userName.matches("^[^@]+@[^@]+$");
    }

    public static String decryptLogin(String login) {
        return login == null ? null : Crypto.decrypt(Crypto.decode(login), ConnectionController.getInstance().getLoginKey());
    }

    /** A user name as it may appear in logs and telemetry: encrypted with the key of this run. */
    public static String encode(String userName) {
        return encryptLogin(userName);
    }

    public static String decode(String encoded) {
        return decryptLogin(encoded);
    }

    public static String encodeBase64Prefixed(String str) {
        return "b64:" + Base64Util.encode(str);
    }

    public static String encryptLogin(String username) {
        return username == null ? null : Crypto.encode(Crypto.encrypt(username, ConnectionController.getInstance().getLoginKey()));
    }

    public boolean hasTokenData() {
        LoadedTokenDataList loadedTokenDataList = getLoadedTokenDataList();
        return loadedTokenDataList != null && loadedTokenDataList.hasTokenData();
    }

    public boolean isDemo() {
        return isDemoUser(decryptLogin(this.login));
    }

    public boolean isEmptyInstance() {
        return this == EMPTY;
    }

    @Override
    public String getAlternateLogin() {
        return decryptLogin(alternateLogin);
    }

    @Override
    public void setAlternateLogin(String alternateLogin) {
        this.alternateLogin = encryptLogin(alternateLogin);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getUserName() {
        // A non-empty alias takes precedence over the login. Both values are stored encrypted, so
        // the emptiness check looks at the ciphertext.
        return decryptLogin(StringUtils.isNotEmpty(aliasUserName) ? aliasUserName : login);
    }

    public String getEffectiveUserName() {
        // The paper name is used under the same two conditions that isServerEventsEnabled checks.
        return hasDistinctPaperLogin() && ConnectionController.getInstance().getServerEventsInstance().isProdLikePaper() ? getPaperUserName() : getUserName();
    }

    /** A live user who logs in to its paper account (a distinct paper login). */
    public static boolean isLiveUserOnPaper(UserCredentials user) {
        return user != null && user.isPaperTrading() && user.hasDistinctPaperLogin();
    }

    public boolean isFreeTrial() {
        return freeTrial;
    }

    public boolean isIbcidLogin() {
        return ibcidLogin;
    }

    public java.util.Map getExtraParams() {
        return extraParams;
    }

    public boolean hasPaperUserName() {
        return StringUtils.isNotEmpty(paperUserName);
    }

    public String getPaperUserName() {
        return decryptLogin(paperUserName);
    }

    /**
     * Credentials of the demo login flow.
     * {@link UserCredentialsForDemoEmail}
     *
     * @return credentials holding the e-mail for the demo login flow
     */
    public UserCredentialsForDemoEmail getDemoCredentials() {
        return demoCredentials;
    }

    public void setDemoCredentials(UserCredentialsForDemoEmail demoCredentials) {
        this.demoCredentials = demoCredentials;
    }

    public String getAliasUserName() {
        return decryptLogin(aliasUserName);
    }

    public void setAliasUserName(String aliasUserName) {
        this.aliasUserName = encryptLogin(aliasUserName);
    }

    @Override
    public void generatePassword() {
        this.password = AlertManager.encryptToken(String.valueOf(IndexedStringBuilder.next()));
    }

    @Override
    public void setPaperUserName(String paperUserName) {
        this.paperUserName = encryptLogin(paperUserName);
    }

    @Override
    public TokenDataHolder getTokenDataHolder() {
        return loadedTokenData;
    }

    @Override
    public boolean hasDistinctPaperLogin() {
        // The decrypted values are compared, so a paper name equal to the login does not count as
        // distinct.
        return !StringUtils.isEmpty(paperUserName) && !StringUtils.areEqual(decryptLogin(paperUserName), decryptLogin(login));
    }

    @Override
    public String userName() {
        return getUserName();
    }

    /** The login trades on the paper (simulated) account. */
    public boolean isPaperMode() {
        return paperTrading;
    }

    /** The user has a paper login of its own. */
    public boolean isPaperUser() {
        return hasDistinctPaperLogin();
    }

    public LoadedTokenDataList tokens() {
        return getLoadedTokenDataList();
    }

    /** The token the backend gave the user at login (USER_TOKEN); it takes the place of the stored one. */
    public String token;

    /** The user's name to show, as the login reply gives it. */
    public String displayName;

    /** What the login sends for the primary token (its hash), or null without tokens. */
    public String getToken() {
        return token != null ? token : hasTokenData() ? loadedTokenData.tokenData().getToken() : null;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isPaperTrading() {
        return paperTrading;
    }

    @Override
    public LoadedTokenDataList getLoadedTokenDataList() {
        return loadedTokenData;
    }

    @Override
    public String getLogin() {
        return decryptLogin(login);
    }

    @Override
    public String getTruncatedPassword() {
        String encryptedPassword = AlertManager.decryptToken(password);
        // When long passwords are not allowed, only the first 8 characters are sent. For example,
        // "abcdefghij" becomes "abcdefgh". Null, empty and short values are returned unchanged.
        return !AuthenticationHandler.isLongPasswordAllowed() && StringUtils.isNotEmpty(encryptedPassword) && encryptedPassword.length() > 8 ?
                encryptedPassword.substring(0, 8) : encryptedPassword;
    }

    @Override
    public String getSessionLogin() {
        return "S" + decryptLogin(login);
    }

    @Override
    public boolean hasDistinctAlternateLogin() {
        return !StringUtils.isEmpty(alternateLogin) && !StringUtils.areEqual(decryptLogin(alternateLogin), decryptLogin(login));
    }

    public boolean hasValidTokens() {
        LoadedTokenDataList tokenList = getLoadedTokenDataList();
        // Each kind of token data that is present must carry a non-empty token. If no token data
        // is present at all, the result is true. The has* checks guard against a null list.
        return (!hasLiveTokens() || StringUtils.isNotEmpty(tokenList.liveTokenData().getToken())) &&
               (!hasPaperTokens() || StringUtils.isNotEmpty(tokenList.paperTokenData().getToken())) &&
               (!hasTokenData() || StringUtils.isNotEmpty(tokenList.tokenData().getToken()));
    }

    public void clearTokens() {
        loadedTokenData.clear();
    }

    public String getDemoEmail() {
        return demoCredentials != null ? demoCredentials.getEmail() : null;
    }

    @Override
    public String toString() {
        // Logins appear in decrypted form only while the override is active; otherwise the
        // ciphertext is printed. The password is never included, and token data appears only as a
        // count.
        boolean b = AuthenticationHandler.isOverrideActive();
        return "UserCredentials[" +
               "m_login=" + (b ? decryptLogin(login) : login) +
               (paperTrading ? ";PAPER" : ";LIVE") +
               (StringUtils.isNotEmpty(paperUserName) ? (";m_paperUserName=" + (b ? decryptLogin(paperUserName) : paperUserName)) : "") +
               (StringUtils.isNotEmpty(aliasUserName) ? (";m_userNameFromAlias=" + (b ? decryptLogin(aliasUserName) : aliasUserName)) : "") +
               (demoCredentials != null ? ";DEMO=" + demoCredentials : "") +
               (loadedTokenData != null ? ";loadedTokenData=" + loadedTokenData.size() : "") +
               "]";
    }

    public String getPassword() {
        return AlertManager.decryptToken(password);
    }

    /** Credentials a login can use: a user name and either a password or valid tokens. */
    public boolean isValid() {
        return StringUtils.isNotEmpty(getLogin()) && (StringUtils.isNotEmpty(getPassword()) || (hasTokenData() && hasValidTokens()));
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public boolean hasPaperTokens() {
        LoadedTokenDataList loadedTokenDataList = getLoadedTokenDataList();
        return loadedTokenDataList != null && loadedTokenDataList.hasPaperTokenData();
    }

    public boolean hasLiveTokens() {
        LoadedTokenDataList loadedTokenDataList = getLoadedTokenDataList();
        return loadedTokenDataList != null && loadedTokenDataList.hasLiveTokenData();
    }
}
