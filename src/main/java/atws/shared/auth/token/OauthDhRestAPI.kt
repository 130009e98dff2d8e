/*
 * Runs a three-step login against an auth service: an authorization request, a userinfo request
 * carrying the authorization code, and a Diffie-Hellman session request, each posted as JSON
 * through RequestManager with its own response handler. The caller drives the first two steps.
 * start() ends in onAuthorized, then the caller calls sendAuthCode(), whose handler builds the DH
 * values and sends the session request itself. The handlers are inner classes sharing
 * providerName, dhSession, telemetryHolder and the userinfo handler's id and code. A failure at
 * any step reports onError and a failed telemetry event, and a finished session reports a
 * successful one.
 */
package atws.shared.auth.token

import android.os.Build
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.AppConfig
import atws.shared.persistent.MiscUrlStorage
import atws.shared.util.BaseUIUtil
import com.connection.auth2.AuthCryptoUtils
import com.connection.auth2.AuthenticationHandler as AuthDebugSettings
import com.connection.auth2.XYZSessionToken
import com.google.gson.GsonBuilder
import control.LoginTelemetryDataHolder
import app.auth.token.AuthParams
import text.BigNumber
import text.StringUtils
import login.UserCredentials
import na.BaseRequest
import na.RequestManager
import o9.IndexedStringBuilder
import org.json.JSONObject
import utils.AlertManager
import utils.FeatureDef
import utils.Logger
import utils.Logger2
import utils.MacAddressProvider
import utils.MacEncryption
import utils.ResultCallback
import app.navigation.NavigationHub
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Client for the OAuth & DH auth API.
 * This client implements flow:
 * 1. Authorize by selected provider - via /authorizations
 * 2. Receive current user attributes and DH init parameters - via /userinfo
 * 3. Authenticate via DH protocol - via /dh/sessions
 * End state is the session key.
 */
class OauthDhRestAPI(
        private val forLinking: Boolean,
        private val callback: Callback
) {
    companion object {
        private val log = Logger("OauthDhRestAPI.")

        /**
         * On a public network this uses the stored broker auth URL, or a fixed public address when
         * that is null or empty; otherwise it uses a fixed development address. sendRequest
         * appends each request path to it, and telemetry is sent with the same value.
         */
        fun getBaseUrl(): String {
            return if (AppConfig.INSTANCE.isPublicNetwork) {
                var result = MiscUrlStorage.getBrokerAuthUrl()
                if (result == null || !StringUtils.isNotEmpty(result)) {
                    result = "https://api.auth.example/auth.web/api/v1"
                }
                result
            } else {
                "http://dev-auth.example:19192/auth.core/api/v1"
            }
        }
    }

    /**
     * sendRequest appends each path to getBaseUrl(); this class never sends Providers.
     */
    enum class RequestType(val path: String) {
        Providers("/providers"),
        Authentication("/authorizations"),
        Userinfo("/userinfo"),
        Sessions("/dh/sessions");
    }

    private val authHandler = AuthenticationHandler(RequestType.Authentication, callback)
    private val userinfoHandler = UserinfoHandler(RequestType.Userinfo, callback)
    private val sessionsHandler = SessionsHandler(RequestType.Sessions, callback)
    /**
     * The userinfo handler sets this and the sessions handler reads it. If it is still null when
     * the sessions response is handled, onError is reported instead of a session.
     */
    private var dhSession: DhSession? = null
    /**
     * start() clears this and the authorization response fills it. Once non-empty it overrides the
     * registry lookup in providedName and is also reported in telemetry.
     */
    private var providerName: String? = null
    /**
     * start() creates this for each attempt; until then sendTelemetry sends nothing.
     */
    private var telemetryHolder: LoginTelemetryDataHolder? = null
    /**
     * Serializes the body once, so the logged text, the sent body and Content-Length agree.
     * Content-Length counts bytes in the platform default encoding, not characters.
     */
    private fun sendRequest(type: RequestType, request: JSONObject?, handler: ResultCallback<Any?>?) {
        val bodyContent = request?.toString()
        val bodyBytes = bodyContent?.toByteArray()
        val headers = mapOf(
                "Accept" to "application/json",
                "Content-Type" to "application/json",
                "User-Agent" to "Mozilla/5.0",
                "Content-Length" to (bodyBytes?.size.toString())
        )
        // Only a request with a body is logged. Its "userName" field, or "" when absent, is stored
        // as the sticky login and masked in the logged copy unless the debug override is active.
        if (request != null) {
            val login = request.optString("userName")
            BaseUIUtil.addStickyLogin(login)
            val maskUser = { str: String ->
                if (AuthDebugSettings.isOverrideActive()) {
                    str
                } else {
                    str.replace(login, IndexedStringBuilder.maskUserSensitiveData(login))
                }
            }
            log.log("${type.path}->req:${maskUser(request.toString())}", true)
        }
        val requestManager = RequestManager.getInstance()
        // The handler receives the raw response object, and each handler below casts it to
        // ByteArray.
        requestManager.execute(AuthenticationRequest(requestManager, "${getBaseUrl()}${type.path}", bodyContent, headers), handler)
    }

    /**
     * Each successful response triggers onRequestSent before its own parsing. onError can follow
     * at any step, either with the path-prefixed failure text or with a fixed message for missing
     * data.
     */
    interface Callback {
        /**
         * Called when a response for the given request type is received.
         */
        fun onRequestSent(requestType: RequestType)

        /**
         * Called when auth data to be retrieved from remote provider fetched and parsed.
         */
        fun onAuthorized(authorizationUrl: String, authorizationId: String)

        /**
         * Called when OAuth + DH authentication succeeded.
         * Receives the MAC-encrypted hex session key (aka `K`) and user name.
         */
        fun onSessionEstablished(sessionKey: String, userName: String)
        fun onError(errorMsg: String)
    }

    /**
     * Matches the configured provider environment case-insensitively against one fixed name; it
     * only affects which provider name the registry returns.
     */
    private val isProdEnvironment: Boolean
        get() {
            val env = AppConfig.INSTANCE.getProviderEnvironment()
            return Logger2.equalsIgnoreCase(env, "hsbc-prod")
        }

    /**
     * Returns the name from the last authorization response when it is non-empty. Otherwise it
     * looks the name up in the registry from params, the linking flag and the environment, so the
     * first request of each start() always uses the registry.
     */
    private fun providedName(params: AuthParams): String? {
        if (StringUtils.isNotEmpty(providerName)) {
            return providerName
        }
        return AuthProvider.REGISTRY.find(params).providerName(forLinking, isProdEnvironment)
    }

    /**
     * Only linking flows carry a redirect URI; for the others start() leaves the field out of the
     * body.
     */
    private val redirectUri: String? get() {
        if (forLinking) {
            return "comexampletrader://entertk/"
        } else {
            return null
        }
    }

    /**
     * Treats 201 as success besides the codes the base class accepts, so such an answer reaches
     * the handler's onSuccess and not onFailure.
     */
    private class AuthenticationRequest(requestManager: RequestManager, url: String?, body: String?, headers: Map<String, String>)
        : BaseRequest(requestManager, url, body, headers, null) {
        override fun isSuccessCode(code: Int) = super.isSuccessCode(code) || code == 201
        override fun getLogName() = "OauthDhRestAPI.anonymous"
    }

    /**
     * Failure path shared by all three steps: it logs, reports onError, records the error in
     * telemetry and sends failed telemetry. For example, a "timeout" on userinfo gives
     * "/userinfo->failed:timeout".
     */
    private abstract inner class BaseResponseHandler(val requestType: RequestType, val callback: Callback) : ResultCallback<Any?> {
        override fun onFailure(msg: String) {
            val str = "${requestType.path}->failed:$msg"
            log.err(str)
            callback.onError(str)
            telemetryHolder?.addError(str)
            sendTelemetry(false)
            val errMsg = msg
            // When the provider reports secure and the message mentions cleartext HTTP, a dialog
            // explaining the manifest flag is shown one second later, but only if there is a
            // current activity.
            if (MacAddressProvider.getInstance().isSecure && errMsg.contains("Cleartext HTTP traffic")) {
                BaseTwsPlatform.runDelayed({ showCleartextDialog() }, 1000)
            }
        }


        private fun showCleartextDialog() {
            NavigationHub.getCurrentActivity()?.let { activity ->
                BaseUIUtil.newAlertDialogBuilder(activity)
                        .setTitle("OAuth 2.0 & DH env issue")
                        .setMessage("Simple HTTP traffic is restricted.\n" +
                                "To open it go to \"android/AndroidManifest.xml\" and set android:usesCleartextTraffic=\"true\"")
                        .setPositiveButton("OK", null)
                        .create()
                        .show()
            }
        }
    }

    private inner class AuthenticationHandler(requestType: RequestType, callback: Callback) : BaseResponseHandler(requestType, callback) {
        override fun onSuccess(result: Any?) {
            handleAuthorizationResponse(result as ByteArray?);
        }

        /**
         * The result must be non-null and valid JSON; onRequestSent fires before parsing, so it is
         * reported even if parsing then throws.
         */
        fun handleAuthorizationResponse(result: ByteArray?) {
            callback.onRequestSent(requestType)
            val obj = JSONObject(String(result!!))
            if (log.extLogEnabled()) {
                log.log("Authorization->done:$obj", true)
            }
            var authorizationId = obj.optString("authorizationId")
            val authorizationUrl = obj.optString("authorizationUrl")
            // Stored before validation, so even a rejected response changes the name that later
            // providedName calls return.
            providerName = obj.optString("providerName")
            // Saved before the check below, so an empty id is saved as well.
            AlertManager.getInstance().saveAuthorizationId(authorizationId)
            // Both the id and the URL must be non-empty; otherwise only onError is reported here,
            // with no telemetry.
            if (!StringUtils.isNotEmpty(authorizationId) || !StringUtils.isNotEmpty(authorizationUrl)) {
                callback.onError("Authorization-> authorizationId is missing")
                log.err("Authorization-> authorizationId is missing")
                return
            }

            // Debug simulation reverses the id, for example "abc123" becomes "321cba". Only the
            // value passed to the callback changes; the saved id stays as received.
            if (FeatureDef.DEBUG_FEATURES.isEnabled() && AppConfig.INSTANCE.isDhAuthFailSimulation()) {
                log.warning("Simulated AUTH ID corruption")
                authorizationId = authorizationId.reversed()
            }
            callback.onAuthorized(authorizationUrl, authorizationId)
        }
    }

    private inner class UserinfoHandler(requestType: RequestType, callback: Callback) : BaseResponseHandler(requestType, callback) {
        /**
         * sendAuthCode sets this before its request. The sessions request uses it, and telemetry
         * reports it together with authorizationCode.
         */
        var authorizationId: String? = null
            set(value) { field = value }

        var authorizationCode: String? = null
            set(value) { field = value }

        override fun onSuccess(result: Any?) {
            handleUserinfoResponse(result as ByteArray?)
        }

        fun handleUserinfoResponse(result: ByteArray?) {
            callback.onRequestSent(requestType)
            val obj = JSONObject(String(result!!))
            // getJSONObject throws when "userInfo" or "dhInitParameters" is absent, unlike the
            // optString reads, which fall back to "".
            val info = obj.getJSONObject("userInfo")
            val userName = info.optString("userName")
            val maskedResp =  if (AuthDebugSettings.isOverrideActive()) {
                obj.toString()
            } else {
                obj.toString().replace(userName, IndexedStringBuilder.maskUserSensitiveData(userName))
            }
            log.log("Userinfo->done:$maskedResp", true)
            val initParams = obj.getJSONObject("dhInitParameters")
            val session = DiffieHellman.createDhSession(initParams)

            // The session request carries the user name from this response and the id stored by
            // sendAuthCode, not any id in this response.
            sendSessionRequest(userName, session, authorizationId)
            dhSession = session
        }

    }

    private inner class SessionsHandler(requestType: RequestType, callback: Callback) : BaseResponseHandler(requestType, callback) {
        override fun onSuccess(result: Any?) {
            handleSessionsResponse(result as ByteArray?)
        }

        fun handleSessionsResponse(result: ByteArray?) {
            callback.onRequestSent(requestType)
            val obj = JSONObject(String(result!!))

            val session = dhSession
            session?.let {
                // Hex without leading zeros or sign, for example a key of 255 becomes "ff".
                val sessionKey = session.sessionKey.toString(16)
                val userName = obj.optString("userName")

                // The callback only receives MAC-encrypted values, never the plain key or name.
                val encryptedSession = MacEncryption.encryptWithMac(sessionKey)
                val encryptedUser = MacEncryption.encryptWithMac(userName)

                callback.onSessionEstablished(encryptedSession, encryptedUser)

                // A masking failure is logged and replaced by "", so the success line below is
                // still written.
                val maskedSessKey = try {
                    XYZSessionToken.maskToken(BigNumber(sessionKey, 16))
                } catch (e: Exception) {
                    Logger2.logException(e)
                    ""
                }

                if (log.extLogEnabled()) {
                    val maskedResp =  if (AuthDebugSettings.isOverrideActive()) {
                        obj.toString()
                    } else {
                        obj.toString().replace(userName, IndexedStringBuilder.maskUserSensitiveData(userName))
                    }
                    log.log("Sessions->done:$maskedResp", true)
                }
                // The user name here comes from the sessions response, not from userinfo.
                log.log("succeeded: %s & %s".format(IndexedStringBuilder.maskUserSensitiveData(userName), maskedSessKey), true)
                sendTelemetry(true)
            } ?: callback.onError("Sessions->done: internal error, NO response found")
        }
    }

    /**
     * Saves the encrypted login before sending. "B" carries DhSession.serverPublic, which
     * createDhSession fills with the client value g^b mod p; B and CR are both sent as hex.
     */
    private fun sendSessionRequest(userName: String, dh: DhSession, authorizationId: String?) {
        AlertManager.getInstance().saveEncryptedLogin(UserCredentials.encryptLogin(userName))
        sendRequest(RequestType.Sessions,
                JSONObject()
                        .put("userName", userName)
                        .put("B", "${dh.serverPublic.toString(16)}")
                        .put("CR", "${dh.challengeResponse.toString(16)}")
                        .put("authorizationId", authorizationId),
                sessionsHandler)
    }

    /**
     * Builds the JSON payload from the provider name and the userinfo handler's code and id, any
     * of which may be null. Nothing is sent before start() has created a holder.
     */
    private fun sendTelemetry(success: Boolean) {
        telemetryHolder?.let { holder ->
            AlertManager.getInstance().send(
                    holder.withPayload(GsonBuilder().create().toJson(OauthTelemetryHolder(providerName, userinfoHandler.authorizationCode, userinfoHandler.authorizationId))),
                    success,
                    getBaseUrl() )
        }
    }

    /**
     * Starts the flow by requesting an authorization.
     * The result is reported via callback "onAuthorized()" or "onError()".
     */
    fun start(params: AuthParams) {
        // Clearing the name makes providedName use the registry for this attempt's authorization
        // request.
        providerName = null
        telemetryHolder = AlertManager.getInstance().createTelemetryHolder();
        val body = JSONObject().put("providerName", providedName(params))
        redirectUri?.let(fun(value: String) { body.put("redirectUri", value) })
        val clientMetadata = JSONObject()
        // The metadata fields are filled from the provider's properties exactly as paired here.
        // "hardware" is "brand,model", with null parts becoming empty, for example ",X1" when the
        // brand is null.
        MacAddressProvider.getInstance().let { macAdrProvider ->
            clientMetadata.put("deviceInfo", macAdrProvider.compositeKey)
            clientMetadata.put("appVersion", macAdrProvider.deviceId)
            clientMetadata.put("os", macAdrProvider.scheme)
            clientMetadata.put("hardware", "${StringUtils.nullToEmpty(Build.BRAND)},${StringUtils.nullToEmpty(Build.MODEL)}")
        }
        body.put("clientMetadata", clientMetadata)
        body.put("platform", "aos")
        sendRequest(RequestType.Authentication, body, authHandler)
    }

    /**
     * Exchanges the authorization code for user info and then establishes the DH session.
     */
    fun sendAuthCode(linkParams: AuthParams, authorizationId: String) {
        // Call this only after onAuthorized. The id and code are kept on the handler for the
        // session request and for telemetry.
        userinfoHandler.authorizationId = authorizationId
        val authCode = linkParams.getAuthorizationCode()
        userinfoHandler.authorizationCode = authCode
        val body = JSONObject().put("authorizationCode", authCode)
                .put("providerName", providedName(linkParams))
                .put("authorizationId", authorizationId)
        sendRequest(RequestType.Userinfo, body, userinfoHandler)
    }

    /**
     * serverPublic holds the client's public value g^b mod p, sessionKey holds K (the hash of the
     * shared secret), and challengeResponse holds the hashed answer to the server challenge.
     */
    private class DhSession(
            val serverPublic: BigInteger,
            val sessionKey: BigInteger,
            val challengeResponse: BigInteger
    )

    private abstract class DiffieHellman {
        companion object {
            /**
             * All five values come from the server: p, g, A and c as hex, and alg as a
             * MessageDigest name. A missing key yields "", which the BigInteger constructor
             * rejects with NumberFormatException.
             */
            fun createDhSession(dhInitParameters: JSONObject): DhSession {
                val algorithm = dhInitParameters.optString("alg")
                val primeP = dhInitParameters.optString("p")
                val genG = dhInitParameters.optString("g")
                val serverPublic = dhInitParameters.optString("A")
                val challenge = dhInitParameters.optString("c")

                val p = BigInteger(primeP, 16)
                val g = BigInteger(genG, 16)
                val A = BigInteger(serverPublic, 16)
                val c = BigInteger(challenge, 16)

                val random = SecureRandom()
                // The private exponent b is drawn uniformly from [0, 2^256).
                val clientPrivate = BigInteger(256, random)

                val clientPublic = g.modPow(clientPrivate, p)
                val secretKey = computeSecretHash(A, clientPrivate, p, algorithm)
                val response = computeChallengeResponse(c, secretKey, algorithm)

                return DhSession(clientPublic, secretKey, response)
            }

            /**
             * Computes the shared secret A^b mod p and hashes its bytes. BigInteger.toByteArray
             * adds a leading 0x00 when the top bit is set (255 gives [0x00, 0xFF]), which is why
             * the bytes go through stripLeadingZero first. The signum 1 makes the digest a
             * non-negative number. An unknown algorithm makes getInstance throw
             * NoSuchAlgorithmException.
             */
            private fun computeSecretHash(A: BigInteger, b: BigInteger, p: BigInteger, algorithm: String): BigInteger {
                val sharedSecret = A.modPow(b, p)
                val messageDigest = MessageDigest.getInstance(algorithm)
                messageDigest.update(AuthCryptoUtils.stripLeadingZero(sharedSecret.toByteArray()))
                return BigInteger(1, messageDigest.digest())
            }

            /**
             * Passes the algorithm and two byte arrays, the challenge first and K second, each
             * through stripLeadingZero so that a sign byte cannot change the hashed input.
             */
            private fun computeChallengeResponse(challenge: BigInteger, K: BigInteger, algorithm: String): BigInteger {
                val CR = AuthCryptoUtils.messageDigestFromBytesBI(algorithm,
                        arrayOf(AuthCryptoUtils.stripLeadingZero(challenge.toByteArray()),
                                AuthCryptoUtils.stripLeadingZero(K.toByteArray())))

                return CR // formatting will be done by a caller
            }
        }
    }
}

/** What the telemetry report of an OAuth login carries (as JSON): the provider, and the authorization's code and id. */
private class OauthTelemetryHolder(val providerName: String?, val authorizationCode: String?, val authorizationId: String?)
