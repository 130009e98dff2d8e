/*
 * Runs a full password login against a local Backend that accepts one user and password pair, and
 * checks both the accepted and the refused outcome. login() starts the backend, connects the
 * shared ConnectionController, installs a pass-through token crypto delegate, and builds an
 * AuthenticationHandler from a hand-made controller and credentials. It then sends an "A" request
 * whose callback routes each reply: "NS" hands the handler its protocol parameters, "XA" hands it
 * exchange bytes, and the final "A" ends the wait with the result. The controller's onAuthSuccess
 * sets the authenticated flag, which the tests read once login() has returned. stop() runs after
 * each test and tears the link down.
 */
package com.connection.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tagging.FieldTags;
import backendstub.Backend;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ICredentials;
import control.ConnectionController;
import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;

/**
 * The password login against the backend stand-in: the app's connection carries the init login message, and the app's
 * AuthenticationHandler runs the XYZ password exchange of the "NS"/"XA" replies, as the login processor joins them
 * (ConnectionController.startLogin); the backend's "A" reply tells how it ended.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {
    /**
     * Started anew by each login() call and closed by stop() after the test.
     */
    private Backend backend;
    /** The app's side of the exchange passed (the backend's proof checked out). */
    private final AtomicBoolean authenticated = new AtomicBoolean();
    /** The handler of the last login. */
    private AuthenticationHandler handler;

    /**
     * The controller is a process-wide singleton, so its connection is dropped here; otherwise the
     * next test would find a link still open to a closed backend.
     */
    @After
    public void stop() throws Exception {
        ConnectionController.getInstance().dropConnection();
        backend.close();
    }

    @Test
    public void rightPasswordLogsIn() throws Exception {
        // The backend's user map holds this pair, so the "A" reply carries LOGIN_SUCCEEDED, here
        // "1".
        assertEquals("1", login("alice", "secret"));
        assertTrue(authenticated.get());
        // The client's secret exponent is as wide as the modulus, not a guessable 32 bits.
        assertTrue(handler.protocol.getClientRandom().bitLength() > 64);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // With a password the backend does not accept, the "A" reply has no LOGIN_SUCCEEDED, so
        // login() returns its MESSAGE_TEXT. onAuthSuccess never ran, so the flag of this fresh
        // test instance stays false.
        assertEquals("Invalid user name or password.", login("alice", "wrong"));
        assertFalse(authenticated.get());
    }

    /** Runs one login; gives the reply's LOGIN_SUCCEEDED, or its MESSAGE_TEXT when it failed. */
    private String login(String user, String password) throws Exception {
        // Port 0 lets the backend take any free port, which getPort() reads back for the connect
        // below.
        backend = new Backend(0, Map.of("alice", "secret")).start();
        ConnectionController c = ConnectionController.getInstance();
        c.connect(new ConnectionParams(null, InetAddress.getLoopbackAddress().getHostAddress(), backend.getPort(), null, false));
        // connect is expected to return with the link already up, since the request below is sent
        // right away.
        assertTrue(c.isConnected());

        // The device's key store keeps the session token (TwsApp installs it); here it keeps the bytes as they are.
        text.TokenStore.setDelegate(new text.CryptoCallbacks() {
            @Override
            public EncryptedTokenData encrypt(byte[] data, XYZSessionTokenType tokenType) {
                return new EncryptedTokenData(data);
            }

            @Override
            public EncryptedTokenData decrypt(EncryptedTokenData data, XYZSessionTokenType tokenType) {
                return data;
            }
        });
        // One MobileAuthParams object is shared by the handler, through getMobileAuthParams, and
        // by sendBytes, which asks it how to encode outgoing bytes.
        MobileAuthParams params = new MobileAuthParams();
        // Kept in a field so rightPasswordLogsIn can inspect its protocol after the login ends.
        handler = new AuthenticationHandler(controller(credentials(user, password), params, c),
                new utils.Logger("PasswordLoginTest"));
        // Counted down by whichever comes first: the "A" reply, an exception in the callback, or
        // onFail. The 10-second await bounds the test.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> result = new AtomicReference<>();
        // The "A" request starts the login; the backend's replies to it arrive here, the "NS" and
        // "XA" steps of the exchange first and the final "A" last.
        c.sendMessage(new BaseRequest("A"), new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                try {
                    if ("NS".equals(message.getType())) {
                        // The AUTH field is split at its first ';'. The text before it is the
                        // first argument, and the rest, ';' included, is the second. For example,
                        // "p;q" gives "p" and ";q". A header without ';' makes substring throw,
                        // and the catch below turns that into the result.
                        String header = FieldTags.AUTH.getString(message.getFields());
                        int i = header.indexOf(';');
                        handler.processProtocolParams(header.substring(0, i), header.substring(i), new HashMap());
                    } else if ("XA".equals(message.getType())) {
                        // AUTH_DATA is Base64 text. Incoming bytes pass through wrapMessage before
                        // processIncoming, which is given the full wrapped length; outgoing ones
                        // lose their first 4 bytes in sendBytes.
                        byte[] bytes = AuthenticationHandler.wrapMessage(utils.Base64Codec.decode(FieldTags.AUTH_DATA.getString(message.getFields())));
                        handler.processIncoming(bytes, bytes.length);
                    } else if ("A".equals(message.getType())) {
                        // A null LOGIN_SUCCEEDED marks a refusal, and MESSAGE_TEXT is reported in
                        // its place.
                        String ok = FieldTags.LOGIN_SUCCEEDED.getString(message.getFields());
                        result.set(ok != null ? ok : FieldTags.MESSAGE_TEXT.getString(message.getFields()));
                        done.countDown();
                    }
                } catch (Exception e) {
                    // Any exception from the handler ends the wait with its toString, so the test
                    // fails on the returned text rather than by timing out.
                    result.set(e.toString());
                    done.countDown();
                }
            }

            @Override
            public void onFail(String reason) {
                // A request that cannot be sent ends the wait with its reason.
                result.set(reason);
                done.countDown();
            }
        });
        // result is read only after the latch opens, so it holds the value set before countDown.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    /** The login processor's part: auth bytes go out as "XA" (without the 4-byte header) once the backend asked for it. */
    private AuthenticationHandler.AuthenticationController controller(ICredentials user, MobileAuthParams params,
            ConnectionController c) {
        // Apart from sendBytes and onAuthSuccess, each method returns a plain value or does
        // nothing. Errors, second-factor prompts and token callbacks therefore leave no trace
        // here, and only onAuthSuccess changes test state.
        return new AuthenticationHandler.AuthenticationController() {
            @Override
            public void sendBytes(byte[] bytes) {
                // params decides the encoding. Plain bytes go out whole; otherwise the first 4
                // bytes are cut, so a 20-byte buffer sends bytes 4 to 19, which is 16 bytes, as
                // KSMAG_ENCODED. A buffer under 4 bytes makes copyOfRange throw.
                if (params.usesPlainBytes()) {
                    c.sendMessage(params.createMessage(bytes, MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES));
                } else {
                    c.sendMessage(params.createMessage(Arrays.copyOfRange(bytes, 4, bytes.length),
                            MobileAuthParams.XYZAuthMessageType.KSMAG_ENCODED));
                }
            }

            @Override
            public MobileAuthParams getMobileAuthParams() {
                return params;
            }

            @Override
            public ICredentials getUser() {
                return user;
            }

            @Override
            public AuthResponseHandler getResponseHandlerValue() {
                // A new handler is made on each call, and all of its methods are empty. Outcomes
                // are read from the "A" reply and from onAuthSuccess instead.
                return new AuthResponseHandler() {
                    @Override
                    public void onFailureMessage(String reason) {
                    }

                    @Override
                    public void onFailure(text.LogMessage message) {
                    }

                    @Override
                    public void onErrorCode(AuthenticationProtocol.AuthenticationErrorCode code) {
                    }

                    @Override
                    public void clear() {
                    }

                    @Override
                    public void onRestart() {
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onCompetingState(int competing) {
                    }

                    @Override
                    public void onRetry() {
                    }
                };
            }

            @Override
            public boolean isReconnectAllowed() {
                return true;
            }

            @Override
            public boolean isReconnectDisabled() {
                return false;
            }

            @Override
            public LoadedTokenDataList getTokenList() {
                // Each call gives a new, empty list, unlike the credentials' own list, which stays
                // one object.
                return new LoadedTokenDataList();
            }

            @Override
            public String getClientIdValue() {
                return "test";
            }

            @Override
            public void onAuthReset() {
            }

            @Override
            public void onReconnectDelayDays(long days) {
            }

            @Override
            public void showSecondFactorSelection(TokenSelectAuthProcessor processor) {
            }

            @Override
            public void onTokenMessage(AuthProcessor processor, AuthenticationMessageSWTK.Payload payload) {
            }

            @Override
            public void onAuthError(String str) {
            }

            @Override
            public void onAuthSuccess() {
                // rightPasswordLogsIn reads this flag after login returns.
                authenticated.set(true);
            }

            @Override
            public void onProtocolParams(ConnectParams connectParams) {
            }

            @Override
            public void requestProtocolConfig(ProtocolConfigRequest request) {
            }

            @Override
            public void onChallenge(AuthCallbackBase callback) {
            }

            @Override
            public void onTokenReceived(AuthProcessor processor) {
            }

            @Override
            public void onUserUpdate(UserUpdate update) {
            }
        };
    }

    /**
     * The same user string answers every login and name query, and both password getters return
     * the password whole. The setters and generatePassword change nothing.
     */
    private static ICredentials credentials(String user, String password) {
        // One list per credentials object serves as both the loaded token list and the token data
        // holder; the return below compiles only because LoadedTokenDataList is a TokenDataHolder.
        LoadedTokenDataList tokens = new LoadedTokenDataList();
        return new ICredentials() {
            @Override
            public String getLogin() {
                return user;
            }

            @Override
            public String getUserName() {
                return user;
            }

            @Override
            public String userName() {
                return user;
            }

            @Override
            public String getSessionLogin() {
                return user;
            }

            @Override
            public String getPassword() {
                return password;
            }

            @Override
            public String getTruncatedPassword() {
                return password;
            }

            @Override
            public void generatePassword() {
            }

            @Override
            public String getAlternateLogin() {
                return user;
            }

            @Override
            public void setAlternateLogin(String alternateLogin) {
            }

            @Override
            public boolean hasDistinctAlternateLogin() {
                return false;
            }

            @Override
            public void setAliasUserName(String aliasUserName) {
            }

            @Override
            public void setPaperUserName(String paperUserName) {
            }

            @Override
            public boolean hasDistinctPaperLogin() {
                return false;
            }

            @Override
            public LoadedTokenDataList getLoadedTokenDataList() {
                return tokens;
            }

            @Override
            public TokenDataHolder getTokenDataHolder() {
                return tokens;
            }
        };
    }
}
