package login;

import account.AllocationDataHolder;

import control.ConnectionController;
import control.ErrorCode;
import control.LoginFailureReason;
import control.LoginTelemetryManager;

import messages.FixMessage;

import messaging.HeartbeatCallback;

import app.navigation.NavigationHub;

import app.tagging.FieldTags;

import text.StringUtils;

import utils.Logger2;

public class LoginResponseHandler implements HeartbeatCallback {

    /**
     * The listener is fixed for the handler's lifetime and is shared by every message this handler
     * processes.
     */
    public LoginResponseHandler(final LoginEventListener l) {
        listener = l;
    }

    @Override
    public void onMessage(final FixMessage message) {
        // Success is checked first, so a success message that also carries notice or warning
        // fields goes only to setLoginInfoCallback.
        boolean loginMessage = FieldTags.LOGIN_SUCCEEDED.isSet(message.fields());
        if (loginMessage) {
            // The anonymous LoginReply keeps a reference to the message and reads the field map on
            // every getter call instead of copying values. A later caller therefore sees whatever
            // the message holds at call time.
            listener.setLoginInfoCallback(new LoginReply() {

                @Override
                public String userName() {
                    return FieldTags.USER_NAME.get(message.fields());
                }

                @Override
                public String accounts() {
                    return FieldTags.ACCOUNTS.getSafe(message.fields());
                }

                @Override
                public String sessionId() {
                    return FieldTags.SESSION_ID.getSafe(message.fields());
                }

                @Override
                public String serverVersion() {
                    return FieldTags.SERVER_VERSION.getSafe(message.fields());
                }

                @Override
                public boolean isPaperAccount() {
                    return FieldTags.PAPER_ACCOUNT.isSet(message.fields());
                }

                @Override
                public String displayName() {
                    return FieldTags.DISPLAY_NAME.getSafe(message.fields());
                }

                @Override
                public int userType() {
                    return FieldTags.USER_TYPE.getSafe(message.fields());
                }

                @Override
                public int heartbeatInterval() {
                    return FieldTags.HEARTBEAT_INTERVAL.getSafe(message.fields());
                }

                @Override
                public Integer loginType() {
                    return FieldTags.LOGIN_TYPE.get(message.fields());
                }

                @Override
                public String country() {
                    return FieldTags.COUNTRY.get(message.fields());
                }

                @Override
                public String language() {
                    return FieldTags.LANGUAGE.get(message.fields());
                }

                @Override
                public String timeZone() {
                    return FieldTags.TIME_ZONE.getSafe(message.fields());
                }

                @Override
                public String entitlements() {
                    return FieldTags.ENTITLEMENTS.get(message.fields());
                }

                @Override
                public AllocationDataHolder allocationData() {
                    // Builds a new AllocationDataHolder from the whole message on every call;
                    // callers that need one instance should keep the result.
                    return new AllocationDataHolder(message);
                }

                @Override
                public String region() {
                    return FieldTags.REGION.getSafe(message.fields());
                }

                @Override
                public String features() {
                    return FieldTags.FEATURES.getSafe(message.fields());
                }

                @Override
                public int permissions() {
                    return FieldTags.PERMISSIONS.getSafe(message.fields());
                }

                @Override
                public String serverName() {
                    return FieldTags.SERVER_NAME.getSafe(message.fields());
                }

                @Override
                public String brokerName() {
                    return FieldTags.BROKER_NAME.getSafe(message.fields());
                }

                @Override
                public String settings() {
                    return FieldTags.SETTINGS.getSafe(message.fields());
                }

                @Override
                public int maxSubscriptions() {
                    return FieldTags.MAX_SUBSCRIPTIONS.getSafe(message.fields());
                }

                @Override
                public String configVersion() {
                    return FieldTags.CONFIG_VERSION.getSafe(message.fields());
                }

                @Override
                public String userId() {
                    return FieldTags.USER_ID.getSafe(message.fields());
                }

                @Override
                public String clientId() {
                    return FieldTags.CLIENT_ID.getSafe(message.fields());
                }

                @Override
                public String baseCurrency() {
                    return FieldTags.BASE_CURRENCY.getSafe(message.fields());
                }

                @Override
                public String mtaSettings() {
                    return FieldTags.MTA_SETTINGS.getSafe(message.fields());
                }

                @Override
                public String allowedTimeZones() {
                    return FieldTags.ALLOWED_TIME_ZONES.getSafe(message.fields());
                }

                @Override
                public String profile() {
                    return FieldTags.PROFILE.get(message.fields());
                }

                @Override
                public String email() {
                    return FieldTags.EMAIL.getSafe(message.fields());
                }

                @Override
                public int sessionTimeout() {
                    return FieldTags.SESSION_TIMEOUT.getSafe(message.fields());
                }

                @Override
                public int snapshotTimeout() {
                    return FieldTags.SNAPSHOT_TIMEOUT.getSafe(message.fields());
                }

                @Override
                public String links() {
                    return FieldTags.LINKS.getSafe(message.fields());
                }

                @Override
                public String accountType() {
                    return FieldTags.ACCOUNT_TYPE.getSafe(message.fields());
                }

                @Override
                public String serverTime() {
                    return FieldTags.SERVER_TIME.get(message.fields());
                }

                @Override
                public String capabilities() {
                    return FieldTags.CAPABILITIES.getSafe(message.fields());
                }

                @Override
                public String clientVersion() {
                    return FieldTags.CLIENT_VERSION.get(message.fields());
                }

                @Override
                public boolean isReadOnly() {
                    return FieldTags.READ_ONLY.isSet(message.fields());
                }

                @Override
                public String getTokenType() {
                    return FieldTags.TOKEN_TYPE.get(message.fields());
                }

                @Override
                public String getAccountOverride() {
                    return FieldTags.ACCOUNT_OVERRIDE.get(message.fields());
                }

                @Override
                public String getServerAddress() {
                    return FieldTags.SERVER_ADDRESS.get(message.fields());
                }

                @Override
                public long getLoginTimestamp() {
                    // A missing timestamp comes back as null, and it is mapped to 0L here so that
                    // unboxing into the long return cannot throw.
                    Long value = FieldTags.LOGIN_TIMESTAMP.get(message.fields());
                    return value != null ? value : 0L;
                }

                @Override
                public String getDeviceTag() {
                    return FieldTags.DEVICE_TAG.get(message.fields());
                }

                @Override
                public boolean getForceReconnect() {
                    // Comparing via Boolean.TRUE.equals treats both an absent field and an
                    // explicit false as false, with no unboxing of null.
                    return Boolean.TRUE.equals(FieldTags.FORCE_RECONNECT.get(message.fields()));
                }

                @Override
                public String getClientToken() {
                    return FieldTags.CLIENT_TOKEN.get(message.fields());
                }

                @Override
                public String getUserToken() {
                    return FieldTags.USER_TOKEN.get(message.fields());
                }

                @Override
                public String getServerLabel() {
                    return FieldTags.SERVER_LABEL.get(message.fields());
                }

                @Override
                public String getPendingAccountId() {
                    return FieldTags.PENDING_ACCOUNT_ID.get(message.fields());
                }

                @Override
                public String getSessionNote() {
                    return FieldTags.SESSION_NOTE.get(message.fields());
                }

                @Override
                public String getPendingRoute() {
                    return FieldTags.PENDING_ROUTE.get(message.fields());
                }

                @Override
                public String getLogUploadKey() {
                    return FieldTags.LOG_UPLOAD_KEY.get(message.fields());
                }

                @Override
                public String getRestrictions() {
                    return FieldTags.RESTRICTIONS.get(message.fields());
                }

                @Override
                public String getLastErrorText() {
                    return FieldTags.ERROR_TEXT.get(message.fields());
                }

                @Override
                public String properties() {
                    return FieldTags.PROPERTIES.getSafe(message.fields());
                }

                @Override
                public String upgradeType() {
                    return FieldTags.UPGRADE_TYPE.get(message.fields());
                }

                @Override
                public String upgradeMessage() {
                    return FieldTags.UPGRADE_MESSAGE.get(message.fields());
                }

                @Override
                public String upgradeUrl() {
                    return FieldTags.UPGRADE_URL.get(message.fields());
                }

                @Override
                public String summary() {
                    return FieldTags.LOGIN_SUMMARY.getSafe(message.fields());
                }

                @Override
                public int heartbeatTimeout() {
                    return FieldTags.HEARTBEAT_TIMEOUT.getSafe(message.fields());
                }

                @Override
                public String waterMark() {
                    return FieldTags.WATERMARK.get(message.fields());
                }

                @Override
                public int refreshTimeout() {
                    return FieldTags.REFRESH_TIMEOUT.getSafe(message.fields());
                }

                @Override
                public boolean whiteLabeledUser() {
                    return FieldTags.WHITE_LABELED_USER.isSet(message.fields());
                }

                @Override
                public String shortName() {
                    return FieldTags.WHITE_LABEL_SHORT_NAME.get(message.fields());
                }

                @Override
                public String logoUrl() {
                    return FieldTags.WHITE_LABEL_LOGO_URL.get(message.fields());
                }
            });
            // Returning here keeps the success path from also reaching the notice, warning or
            // failure checks below.
            return;
        }

        // Notice takes precedence over warning: a message carrying both reaches only onNotice.
        // MESSAGE_TEXT supplies the notice body and is read again as failure text further down.
        boolean notice = FieldTags.HAS_NOTICE.isSet(message.fields());
        if (notice) {
            String noticeMsg = FieldTags.MESSAGE_TEXT.getSafe(message.fields());
            this.listener.onNotice(noticeMsg);
            return;
        }

        String warningMsg = FieldTags.WARNING_TEXT.get(message.fields());
        // A null or empty warning falls through to the failure handling rather than producing an
        // onWarning call.
        if (StringUtils.isNotEmpty(warningMsg)) {
            this.listener.onWarning(warningMsg);
            return;
        }

        // the success flag is read again before the failure fields are checked
        boolean logoutMessage = FieldTags.LOGIN_SUCCEEDED.isSet(message.fields());
        if (logoutMessage) {
            Logger2.warning("can't recognize response [" + message + "]");
            return;
        }

        Integer errorCode = FieldTags.ERROR_CODE.get(message.fields());
        // The detail is used only as link text on a recognized code; with no code, or an
        // unrecognized one, it is ignored.
        String errorParam = FieldTags.ERROR_DETAIL.get(message.fields());

        if (errorCode != null) {
            ErrorCode errorCodeObj = ErrorCode.fromCode(errorCode);
            // Example: if code X is known and the detail is non-empty, withLinkText yields a
            // replacement ErrorCode carrying that text. An empty or missing detail keeps the plain
            // code object.
            if (errorCodeObj != null && StringUtils.isNotEmpty(errorParam)) {
                errorCodeObj = ErrorCode.withLinkText(errorCodeObj, errorParam);
            }

            if (errorCodeObj != null) {
                if (errorCodeObj.hasDetails()) {
                    // Attaches the message's ERROR_TITLE and MESSAGE_TEXT through chained calls
                    // whose result is discarded, so they take effect only by changing errorCodeObj
                    // itself.
                    errorCodeObj.details(FieldTags.ERROR_TITLE.get(message.fields())).text(FieldTags.MESSAGE_TEXT.get(message.fields()));
                }

                // For this code the listener gets no failure callback. Navigation is reset, the
                // connection is dropped with reason "out of resources", and the failure is
                // reported to telemetry under "out_of_resources", in that order.
                if (ErrorCode.outOfResources.getCode() == errorCode) {
                    Logger2.warning("Dropping connection due to Out Of Resources (200) error.");
                    NavigationHub.instance().reset();
                    ConnectionController.instance().dropConnection("out of resources", true);
                    LoginTelemetryManager.getInstance().reportFailure("out_of_resources");

                } else {
                    this.listener.onLoginFailure(errorCodeObj);
                }
            } else {
                Logger2.warning("can't recognize failure response [" + message + "]");
                // Clearing the code sends an unrecognized value into the generic fallback below,
                // so that the listener still gets a failure. For example, a code that
                // ErrorCode.fromCode cannot map is logged here and then reported as a
                // LoginFailureReason.
                errorCode = null;
            }
        }

        // Reached when the message had no error code or an unrecognized one. The logged errorCode
        // is therefore always null, and the failure text comes from MESSAGE_TEXT via getSafe.
        if (errorCode == null) {
            String errorMessage = FieldTags.MESSAGE_TEXT.getSafe(message.fields());
            Logger2.err("login fail: errorCode=" + errorCode + "; failText=" + errorMessage);
            this.listener.onLoginFailure(new LoginFailureReason(errorMessage));

        }
    }

    private final LoginEventListener listener;
}
