/*
 * Builds the login requests, type "A", that the client sends to the gateway: a full credential
 * login, a resume login, token-based and per-service logins, and an init message. Each static
 * factory creates an instance and adds tagged fields one after another. Many fields are added only
 * under conditions taken from the credentials, the MobileAuthParams and global
 * ConnectionController flags such as sShowBanner. The device-statistics helpers build "key=value;"
 * strings from MacAddressProvider data for the full login. An instance keeps the paper and
 * read-only flags and the lower-case user name that password encoding uses.
 */
package login;

import com.connection.auth2.AuthenticationMessage;
import com.connection.auth2.AuthenticationMessageReceiver;
import com.connection.auth2.AuthenticationMessageST;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.ShortTokenHashes;
import com.connection.auth2.TokenData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.CredentialsRequest;
import com.connection.connect.OutgoingMessage;
import com.connection.connect.RawBytesMessage;
import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import atws.shared.auth.token.AuthProvider;
import control.AllowedFeatures;
import control.ConnectionController;
import control.MarketDataTypes;
import format.IndexedStringBuilder;
import app.marketdata.MarketDataFlags;
import messages.BaseRequest;
import app.tagging.FieldTags;
import text.ByteEncoder;
import text.Log2;
import text.StringUtils;
import utils.AlertManager;
import utils.Logger2;
import utils.MacAddressProvider;
import utils.RootDetector;
import utils.StringHelper;

/**
 * Represents Login message sent to gateway.
 */
public class LoginMessage extends BaseRequest implements CredentialsRequest {
    /**
     * Process-wide switch: in dev builds, while it is set, createLoginMessage leaves the resume
     * token out of the login even when the params carry one.
     */
    public static final AtomicBoolean hotReconnectSimulated = new AtomicBoolean(false);

    /**
     * Lower-cased user name, set only by createLoginMessage; encodePassword hands it to
     * StringHelper.encodePassword, and messages from the other factories leave it null.
     */
    public String m_platform;
    /**
     * Fixed at construction: createLoginMessage always builds with true, and the other factories
     * use the no-argument constructor, which passes false.
     */
    public final boolean m_paper;
    public boolean m_readOnly;

    public LoginMessage() {
        this(false);
    }

    public LoginMessage(boolean isPaper) {
        super("A");
        m_paper = isPaper;
        // A paper message starts read-only. When extended services or readonly is requested,
        // createLoginMessage sets the flag to readonly.
        m_readOnly = m_paper;
    }

    @Override public String encodePassword(String passwd) {
        return StringHelper.encodePassword(passwd, m_platform);
    }

    @Override
    public boolean isPaper() {
        return m_paper;
    }

    /**
     * Writes "d=<bt><mac>;", where the MAC is run through FixUtils.pad with width 16 minus the
     * Bluetooth address length; e.g. a 12-character Bluetooth address gives width 4. Null
     * addresses count as empty, and nothing is written when the combined text is empty.
     */
    public static void appendDeviceInfo(StringBuffer sb, MacAddressProvider macProvider) {
        String mac = StringUtils.nullToEmpty(macProvider.getMacAddress());
        final int MAX_BTH_LEN = 16;
        StringBuilder stb = new StringBuilder();
        String bt = StringUtils.nullToEmpty(macProvider.getBluetoothAddress());
        stb.append(bt);
        stb.append(FixUtils.pad(mac, MAX_BTH_LEN - bt.length()));
        bt = stb.toString();
        if (bt.length() > 0) {
            sb.append("d=");
            sb.append(bt);
            sb.append(';');
        }
    }

    public static void appendParam(StringBuffer sb, String name, String val) {
        appendParamPadded(sb, name, val, 0);
    }

    /**
     * Appends "name=value;" with the value padded to the given width, or nothing at all when the
     * value is empty; e.g. ("m", "X1", 0) adds "m=X1;". Names are not checked for repeats, so two
     * calls with one name write it twice.
     */
    public static void appendParamPadded(StringBuffer sb, String name, String val, int padding) {
        if (StringUtils.isEmpty(val)) {
            return;
        }

        sb.append(name);
        sb.append('=');
        sb.append(FixUtils.pad(val, padding));
        sb.append(';');
    }

    /**
     * Resume login: the market-data code for the default type only, the params' server id, and the
     * sequence id when one is given.
     */
    public static LoginMessage createResumeMessage(MobileAuthParams authParams, String seqId) {
        final LoginMessage loginMessage = new LoginMessage();

        final List<Integer> marketDataTypes = new ArrayList<Integer>();
        marketDataTypes.add(MarketDataTypes.DEFAULT);

        loginMessage.add(FieldTags.CODE_TYPE.create(MarketDataFlags.toCodeValue(MarketDataFlags.fromTypes(marketDataTypes))));
        loginMessage.add(FieldTags.SERVER_ID.create(authParams.getServerId()));
        if (StringUtils.isNotEmpty(seqId))
            loginMessage.add(FieldTags.SEQUENCE_ID.create(seqId));

        return loginMessage;
    }

    /**
     * Login carrying the sequence number and the encoded auth token. On a resume the token is
     * parsed, and the server id is added only when the result is an ST or SWTK message whose
     * requiresServerId is true; any other message kind, or a login that is not a resume, sends no
     * server id.
     */
    public static LoginMessage createAuthTokenMessage(long seqNum, MobileAuthParams authParams) {
        final byte[] authToken = authParams.getAuthToken();

        final LoginMessage loginMessage = new LoginMessage();
        loginMessage.add(FieldTags.SEQ_NUM.create(seqNum));
        loginMessage.add(FieldTags.AUTH_DATA.create(ByteEncoder.encode(authToken)));

        if (authParams.isResume()) {
            final AuthenticationMessageReceiver p = new AuthenticationMessageReceiver(Log2.instance());
            final AuthenticationMessage msg = p.parseMessage(authToken);

            boolean sendServerId = (msg instanceof AuthenticationMessageST) && ((AuthenticationMessageST) msg).requiresServerId()  ||
                                   (msg instanceof AuthenticationMessageSWTK) && ((AuthenticationMessageSWTK) msg).requiresServerId();

            if (sendServerId)
                loginMessage.add(FieldTags.SERVER_ID.create(authParams.getServerId()));

        }
        return loginMessage;
    }

    /**
     * The login of a reconnect: the resume message of the params, with the short hashes of the stored tokens
     * (TOKEN_HASHES) when there are any; the params keep what was sent, which the login reply is then read against.
     */
    public static LoginMessage create(MobileAuthParams authParams, String tokenHashes) {
        final LoginMessage loginMessage = createResumeMessage(authParams, authParams.getSequenceId());
        if (StringUtils.isNotEmpty(tokenHashes)) {
            loginMessage.add(FieldTags.TOKEN_HASHES.create(tokenHashes));
        }
        // Recorded even when empty, so the params never keep hashes from an earlier attempt that
        // this login did not send.
        authParams.setSentTokenHashes(tokenHashes);
        return loginMessage;
    }

    /**
     * Bare init login: the initialized header plus fixed COMPETING_STATE and USER_TYPE values.
     */
    public static LoginMessage createInitMessage() {
        LoginMessage l = new LoginMessage();
        l.initialize();
        l.add(FieldTags.COMPETING_STATE.create(2));
        l.add(FieldTags.USER_TYPE.create(1));
        return l;
    }

    /**
     * Login for one service: SERVICE_SEQ_ID is added only for a non-empty seqId and FARM_ID only
     * for a non-null farmId.
     */
    public static LoginMessage createServiceLoginMessage(long seqNum, String service, byte[] authToken, String seqId, Integer farmId) {
        final LoginMessage loginMessage = new LoginMessage();
        loginMessage.add(FieldTags.SEQ_NUM.create(seqNum));
        loginMessage.add(FieldTags.SERVICE.create(service));
        if (StringUtils.isNotEmpty(seqId)) {
            loginMessage.add(FieldTags.SERVICE_SEQ_ID.create(seqId));
        }
        loginMessage.add(FieldTags.AUTH_DATA.create(ByteEncoder.encode(authToken)));
        if (farmId != null) {
            loginMessage.add(FieldTags.FARM_ID.createOptional(farmId));
        }

        return loginMessage;
    }

    /**
     * Built as a paper message, so m_readOnly stays true unless extendedServices is passed without
     * readonly.
     */
    public static LoginMessage createLoginMessage(UserCredentials credentials,
                                                  long seqNum,
                                                  boolean extendedServices,
                                                  String userAgent,
                                                  boolean showBanner,
                                                  String service,
                                                  MobileAuthParams authParams,
                                                  boolean newServiceName,
                                                  MarketDataFlags codeNumeric,
                                                  boolean readonly,
                                                  Integer aCompetingDec,
                                                  ShortTokenHashes tokenInfo,
                                                  boolean isPrimaryLogin) {

        final LoginMessage m = new LoginMessage(true);

        if (extendedServices || readonly) {
            m.m_readOnly = readonly;
        }

        // A null or empty service falls back to "iserver", which then goes into USER_ID below.
        if (!StringUtils.isNotEmpty(service)) {
            service = "iserver";
        }
        // Null-safe and lower-cased, e.g. "User1" becomes "user1"; the same value feeds USER_ID,
        // USERNAME and encodePassword.
        m.m_platform = StringUtils.nullToEmpty(credentials.getUserName()).toLowerCase();

        final String stats = getDeviceStats();

        m.initialize();

        final String userId = UserCredentials.encodeKey(m.m_platform, service);
        m.add(FieldTags.USER_ID.create(userId));

        m.add(FieldTags.MAC_ADDRESS.create(MacAddressProvider.instance().getMacAddress()));

        // getLoadedTokenDataList() must not return null; its primary token may be null, which
        // leaves the token type null and moves on to the dev-build branch.
        final TokenData authTokenInfo = credentials.getLoadedTokenDataList().getPrimaryToken();
        final XYZSessionTokenType sessionTokenType = authTokenInfo != null ? authTokenInfo.getType() : null;
        // A Zenith primary token supplies its own client token as the SAS token; otherwise only a
        // dev build with the SAS feature allowed sends the AuthProvider's token, and only when it
        // is non-empty.
        if (sessionTokenType != null && sessionTokenType.isZenith()) {
            String sas = authTokenInfo.getClientToken();
            m.add(FieldTags.SAS_TOKEN.create(sas));
        } else if (MacAddressProvider.instance().isDevBuild() && AllowedFeatures.isSasTokenAllowed()) {
            String sas = AuthProvider.instance().getSasToken();
            if (StringUtils.isNotEmpty(sas)) {
                m.add(FieldTags.SAS_TOKEN.create(sas));
            }
        }

        // With the banner flag off, the message names the user and sends USER_TYPE 6, USER_AGENT
        // and an empty AUTH. With it on these are left out, and the getStatsInfo text is appended
        // to TOKEN_INFO whenever that field is sent.
        if (!ConnectionController.sShowBanner)
            m.add(FieldTags.USERNAME.create(m.m_platform));

        if (!ConnectionController.sShowBanner)
            m.add(FieldTags.USER_TYPE.create(6));

        // Server id and resume token come only from dynamic params; the resume token is held back
        // in dev builds while hotReconnectSimulated is set.
        if (authParams.hasDynamicParams()) {
            m.add(FieldTags.SERVER_ID.create(authParams.getDynamicServerId()));
            String resumeToken = authParams.getResumeToken();
            if (StringUtils.isNotEmpty(resumeToken)) {
                if (MacAddressProvider.instance().isDevBuild() && hotReconnectSimulated.get()) {
                    Logger2.logWarning("LoginMessage MOBILEPLAT-6617: simulated to don't send Resume Auth Parameters(Hot Reconnect)");
                } else {
                    m.add(FieldTags.RESUME_TOKEN.create(resumeToken));
                }
            }
        }
        if (authParams.hasInitValue()) {
            m.add(FieldTags.INIT_VALUE.create(authParams.getInitValue()));
        }
        if (StringUtils.isNotEmpty(authParams.getSequenceId())) {
            m.add(FieldTags.SEQUENCE_ID.create(authParams.getSequenceId()));
        }

        m.add(FieldTags.ALERT_SETTINGS.create(AlertManager.getSettings()));

        m.add(FieldTags.DEVICE_STATS.createRaw(stats));

        if (!ConnectionController.sShowBanner) {
            m.add(FieldTags.USER_AGENT.createRaw(userAgent));
            m.add(FieldTags.AUTH.createRaw(""));
        }

        // 1 when extended services are requested, else 0; toString reads this field back.
        m.add(FieldTags.COMPETING_STATE.create(extendedServices ? 1 : 0));
        m.add(FieldTags.SEQ_NUM.create(seqNum));

        m.add(FieldTags.SHOW_BANNER.create(showBanner));

        if (newServiceName) {
            m.add(FieldTags.NEW_SERVICE_NAME.create(true));
        }

        if (ConnectionController.isSimplifiedMode()) {
            m.add(FieldTags.SIMPLIFIED_MODE.create(true));
        }

        // The code value is sent as text with a "$" prefix; e.g. a code value of 12 goes out as
        // "$12".
        if (codeNumeric != null) {
            String codeStr = String.valueOf(MarketDataFlags.toCodeValue(codeNumeric));
            codeStr = "$" + codeStr;
            m.add(FieldTags.CODE_NUMERIC.create(codeStr));
        }

        // Read-only logins add SESSION_MODE 2; LoginResponseHandler2 treats a reply with
        // SESSION_MODE 2 and no FAILURE as a competing session.
        if (readonly) {
            m.add(FieldTags.SESSION_MODE.create(2));
        }

        // Demo and free-trial users never send a competing decision, and no one sends it when the
        // decision is null.
        if (!credentials.isDemo() && !credentials.isFreeTrial() && aCompetingDec != null)
            m.add(FieldTags.COMPETING_DECISION.createOptional(aCompetingDec));

        if (ConnectionController.instance().isClientFeatureEnabled())
            m.add(FieldTags.CLIENT_FEATURE.create(true));

        // Demo users send no TOKEN_INFO; with the banner flag on, the hash string gets ";" plus
        // the getStatsInfo text, e.g. "<hashes>;d=...;s=...;a=...;".
        if (!credentials.isDemo() && tokenInfo != null) {
            String orderData = tokenInfo.toHashString();
            if (ConnectionController.sShowBanner) {
                orderData += ";" + getStatsInfo();
            }
            m.add(FieldTags.TOKEN_INFO.create(orderData));
        }

        // 4 when isIbcidLogin is true, otherwise 2.
        long loginType = credentials.isIbcidLogin() ? 4L : 2L;
        m.add(FieldTags.LOGIN_TYPE.create(loginType));

        // The alternate login is sent lower-cased and raw; it must be non-null whenever
        // hasDistinctAlternateLogin returns true.
        if (credentials.hasDistinctAlternateLogin()) {
            String username = credentials.getAlternateLogin();
            username = username.toLowerCase();
            m.add(FieldTags.LOGIN_USERNAME.createRaw(username));
        }

        if (isPrimaryLogin && StringUtils.isNotEmpty("")) {
            m.add(FieldTags.EXT_DATA.create(""));
        }

        if (credentials.getExtraParams() != null) {
            m.add(FieldTags.EXTRA_PARAMS.createValue(credentials.getExtraParams()));
        }

        // AUTH_MODE is always the last field added.
        m.add(FieldTags.AUTH_MODE.create(authParams.getAuthMode()));

        return m;
    }

    /**
     * Wraps bytes that are already encoded so they can be sent with no tagged fields.
     */
    public static OutgoingMessage createConnectionMessage(byte[] bytes) {
        return new RawBytesMessage(bytes);
    }

    /**
     * Device, system and app info in one "key=value;" string, appended to TOKEN_INFO when the
     * banner flag is on; unlike getDeviceStats it ignores that flag.
     */
    public static String getStatsInfo() {
        MacAddressProvider macProvider = MacAddressProvider.instance();
        final StringBuffer sb = new StringBuffer();
        appendDeviceInfo(sb, macProvider);
        appendParam(sb, "s", macProvider.getSystemInfo());
        appendParam(sb, "a", macProvider.getAppInfo());
        return sb.toString();
    }

    /**
     * Text for DEVICE_STATS: device and system info only while the banner flag is off, then model,
     * user and platform info, plus root details when a RootDetector reports a rooted device.
     * appendParam drops empty values, so the result can be empty.
     */
    public static String getDeviceStats() {
        final MacAddressProvider macProvider = MacAddressProvider.instance();
        final StringBuffer sb = new StringBuffer();
        if (!ConnectionController.sShowBanner) {
            appendDeviceInfo(sb, macProvider);
            appendParam(sb, "s", macProvider.getSystemInfo());
        }
        appendParam(sb, "m", macProvider.getModel());
        appendParam(sb, "u", macProvider.getUserInfo());
        appendParam(sb, "pp", macProvider.getPlatformInfo());

        final RootDetector rootDetector = MacAddressProvider.instance().getRootDetector();

        if (rootDetector != null && rootDetector.isRooted()) {
            appendParam(sb, "rooted", rootDetector.getDetails());
        }
        final String retVal = sb.toString();
        if (Logger2.isDebugEnabled()) {
            Logger2.logDebug("StatsInfo: " + retVal);
        }
        return retVal;
    }

    // Drops the leading 4 header bytes
    public static byte[] stripHeader(byte[] data) {
        // Needs at least 4 bytes: a shorter array makes the length negative and the allocation
        // throws NegativeArraySizeException; e.g. 10 bytes give a 6-byte copy.
        byte[] temp = new byte[data.length - 4];
        System.arraycopy(data, 4, temp, 0, data.length - 4);
        return temp;
    }

    /**
     * Shows only a masked, shortened user name, never the raw one, together with the competing
     * state read back from the fields.
     */
    @Override public String toString() {
        final String platform = FieldTags.USERNAME.getFrom(this);
        final Integer competingDec = FieldTags.COMPETING_STATE.getFrom(this);
        final String shortUsername = StringHelper.shortenUsername(platform);
        final String maskedUsername = IndexedStringBuilder.mask(shortUsername);
        return "LoginMessage[username=" + maskedUsername + ", competingState=" + competingDec + "]";
    }

    /**
     * Reports the read-only flag set by the constructor and possibly changed by
     * createLoginMessage.
     */
    @Override
    public boolean isReadOnly() {
        return m_readOnly;
    }
}
