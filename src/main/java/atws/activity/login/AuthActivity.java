/*
 * Second-factor authentication screen whose layout is tailored to the authentication type from the
 * intent extras. A per-type set of view ids to hide or show, the chosen layout and a challenge
 * runnable are handed to AuthLogic, which then drives code entry, dialogs and submission through
 * the host methods here. An intent carrying a data URI is instead treated as an IB Key (sDSA)
 * response, processed and the activity finished. The activity also finishes if authentication has
 * already completed. Back, including the toolbar arrow and cancel button, may cancel the current
 * login state.
 */
package atws.activity.login;

import app.bridge.ConnectionClient;
import app.bridge.LoginSubscription;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.enableuser.LorvaViaSecondAuthHelpActivity;
import atws.app.R;
import atws.shared.activity.base.LoginStateMachine;
import atws.shared.auth.ADsaManager;
import atws.shared.auth.AuthLogic;
import atws.shared.ui.TwsToolbar;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthCallbackBase;

import control.ConnectionController;

import ads.IbKeyAdsHost;

import utils.Logger;
import utils.Logger2;

import app.resources2.ResourceStrings;

public class AuthActivity extends BaseActivity<LoginSubscription> implements AuthLogic.Host, AuthenticationView, IbKeyAdsHost {

    /**
     * The hash code in the logger name tells apart log lines from several instances.
     */
    private final Logger LOG = new Logger("AuthActivity@" + hashCode());
    private AuthLogic m_logic;
    private View m_contentView;
    /**
     * Read from extras with a default of true, so back cancels authentication unless the launcher
     * says otherwise.
     */
    private boolean m_cancelAuthOnBack;
    /**
     * Ensures AuthLogic.start runs only once, on the first resume of a fresh creation; a restored
     * instance starts with it false.
     */
    private boolean m_initialState = true;

    /**
     * Per-type view id sets passed to AuthLogic; each lists views that do not apply to that
     * authentication type.
     */
    private static final int[] HIDE_IN_BINGO = new int[]{R.id.sdsa, R.id.text_temp_sec_code,
            R.id.text_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };

    private static final int[] HIDE_IN_TEMPORARY = new int[]{R.id.sdsa, R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_challenge,
            R.id.image_challenge, R.id.edit_auth_code_2, R.id.button_req_new_security_code
    };

    private static final int[] HIDE_IN_MOBILE_AUTH = new int[]{R.id.sdsa, R.id.text_bingo_message,
            R.id.text_index_numbers, R.id.text_temp_sec_code,
            R.id.text_challenge, R.id.image_challenge, R.id.edit_auth_code_2, R.id.button_req_new_security_code
    };

    private static final int[] HIDE_IN_PLATINUM = new int[]{R.id.sdsa, R.id.text_bingo_message, R.id.text_index_numbers,
            R.id.text_temp_sec_code, R.id.image_challenge, R.id.edit_auth_code_2, R.id.button_req_new_security_code
    };

    /**
     * With sDSA available, the code inputs and submit button are hidden, and SHOW_IN_SDSA leaves
     * cancel as the action.
     */
    private static final int[] HIDE_IN_SDSA = new int[]{R.id.edit_auth_code, R.id.text_challenge,
            R.id.text_bingo_message, R.id.text_index_numbers, R.id.text_temp_sec_code,
            R.id.image_challenge, R.id.edit_auth_code_2, R.id.button_submit, R.id.button_req_new_security_code
    };

    private static final int[] SHOW_IN_SDSA = new int[]{R.id.button_cancel};

    private static final int[] SHOW_NO_SDSA = new int[]{R.id.no_dsa_message};

    private static final int[] SHOW_OTP_ALTERNATIVE_DELIVERY = new int[]{R.id.button_req_new_security_code};

    /**
     * Default for types not matched below, so nothing is hidden or shown.
     */
    private static final int[] NONE = new int[]{};

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // On an early return m_logic stays null, which is why later methods check it.
        if (finishIfAlreadyAuthenticated()) {
            return;
        }

        final Intent i = getIntent();
        Uri data = i.getData();
        // A data URI means this launch is the IB Key response, so no UI is built.
        if (data != null) {
            LOG.log(".onCreateGuarded invoked with URI - this is response from IB Key(sDSA)");
            ADsaManager.processResponse(data, this);
            finish();
            return;
        }

        final Bundle bundle = i.getExtras();
        // The extras are read without a null check, so the launcher must supply them.
        final boolean fromLogin = bundle.getBoolean("atws.form.login.fromLogin");
        m_cancelAuthOnBack = bundle.getBoolean("atws.form.login.cancelAuthOnBack", true);
        int authType = bundle.getInt("atws.form.login.authenticationType");

        int[] hide = NONE;
        int[] show = NONE;

        boolean isDsaSubType = false;

        // Type 4 example: with a DSA subtype and a verified challenge it gets HIDE_IN_SDSA and
        // SHOW_IN_SDSA. A DSA subtype without verification gets HIDE_IN_PLATINUM and SHOW_NO_SDSA.
        // A non-DSA subtype gets HIDE_IN_PLATINUM and shows nothing extra.
        switch (authType) {
            case 1:
                hide = HIDE_IN_BINGO;
                break;
            case 2:
                hide = HIDE_IN_TEMPORARY;
                break;
            case 3:
                hide = HIDE_IN_MOBILE_AUTH;
                break;
            case 4:
                isDsaSubType = ADsaManager.isDsaSubType((AuthCallbackBase) authProcessor());
                boolean sdsaAvailable = isDsaSubType && AuthLogic.dsaChallenge(authProcessor()).challengeVerified();
                LOG.log(".onCreateGuarded isDsaSubType=" + isDsaSubType + "; sdsaAvailable=" + sdsaAvailable, true);
                hide = isDsaSubType && sdsaAvailable ? HIDE_IN_SDSA : HIDE_IN_PLATINUM;
                if (isDsaSubType) {
                    show = sdsaAvailable ? SHOW_IN_SDSA : SHOW_NO_SDSA;
                }
                break;
            case 7:
                hide = HIDE_IN_MOBILE_AUTH;
                break;
            // Type 8 hides the same views as types 3 and 7 but also shows the button to request a
            // new security code.
            case 8:
                hide = HIDE_IN_MOBILE_AUTH;
                show = SHOW_OTP_ALTERNATIVE_DELIVERY;
                break;
            default:
                break;
        }

        // Only a DSA subtype (set only for type 4) uses the DSA layout.
        m_contentView = inflate(isDsaSubType ? R.layout.auth_login_dsa : R.layout.auth_login);
        setContentView(m_contentView);
        // A final copy so the anonymous Runnable below can read it.
        final boolean isDsa = isDsaSubType;

        TwsToolbar twsToolbar = getTwsToolbar();
        // The toolbar arrow goes through onBackPressed so it cancels authentication the same way
        // the back key does.
        twsToolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Opens the sDSA help screen, otherwise shows dialog 85
        Runnable initChallengeRunnable = new Runnable() {
            @Override
            public void run() {
                if (isDsa) {
                    final Intent intent = new Intent(AuthActivity.this, LorvaViaSecondAuthHelpActivity.class);
                    AuthActivity.this.startActivity(intent);
                } else {
                    showDialog(85);
                }
            }
        };

        m_logic = new AuthLogic(this, savedInstanceState, hide, show, authType, isDsa, fromLogin, initChallengeRunnable);
        boolean dsaAds = bundle.getBoolean("show.dsa.ads", false);
        if (dsaAds) {
            m_logic.showDsaAds(i);
        }
        boolean reduceBingo = bundle.getBoolean("reduce.bingo.description", false);
        m_logic.reduceBingoDescription(reduceBingo, isDsa);

        // A restored activity skips the initial start in onResumeGuarded.
        if (savedInstanceState != null) {
            m_initialState = false;
        }

        m_logic.setChangeDevice(bundle.getBoolean("atws.auth.second_factor.change_device", false));

        // Types 2, 3 and 4 always use code entry; other types do only if AuthLogic treats them as
        // waiting types.
        boolean isCodeAuth = authType == 2 || authType == 3 || AuthLogic.isWaitingAuthType(authType) || authType == 4;
        m_logic.initCodeEntry(isCodeAuth, isDsa);

        twsToolbar.setTitleText(ResourceStrings.getString(getTitleRes(authType, isDsa)));

        // The waiting note is looked up only for the non-DSA layout and is shown just for waiting
        // authentication types.
        if (!isDsa) {
            m_logic.findView(R.id.waiting_note).setVisibility(AuthLogic.isWaitingAuthType(authType) ? View.VISIBLE : View.GONE);
        }
    }

    private boolean finishIfAlreadyAuthenticated() {
        if (AuthLogic.finishIfAuthenticated(authProcessor(), this)) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in priority order: DSA title, then type 3 mobile code, then code entry types (1,
     * 2, 4 or waiting), otherwise card values. Example: type 2 without DSA gives
     * ENTER_SECURITY_CODE_v2; type 4 with DSA gives the two-factor title.
     */
    private static int getTitleRes(int authType, boolean isDsa) {
        boolean isCodeEntry = authType == 2 ||
                                    AuthLogic.isWaitingAuthType(authType) || authType == 4 ||
                                    authType == 1;

        return isDsa ? R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE :
                        authType == 3 ? R.string.ENTER_MOBILE_AUTH_APP_CODE :
                        isCodeEntry ? R.string.ENTER_SECURITY_CODE_v2 : R.string.CARD_VALUES;

    }

    /**
     * Handles an IB Key response reaching an already running instance; without a data URI the
     * intent is ignored.
     */
    @Override
    public void onNewIntentGuarded(Intent intent) {
        final Uri data = intent.getData();
        LOG.log(".onNewIntentGuarded intent=" + intent + "; data=" + data);
        if (data != null) {
            ADsaManager.processResponse(data, this);
            finish();
        }
    }

    @Override
    public boolean fromLoginActivity() {
        return m_logic.fromLogin();
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean isHandleStartupMode() {
        return false;
    }

    /**
     * m_logic is null when onCreateGuarded returned early, so the call is skipped.
     */
    public void initChallenge() {
        if (m_logic != null) {
            m_logic.initChallenge();
        }
    }

    /**
     * The screen closes before the controller starts the device change.
     */
    @Override
    public void onChangeDevice() {
        finish();
        ConnectionController.getInstance().changeDevice();
    }

    @Override
    public void onAuthCodeSubmit(String authCode) {
        ConnectionClient client = ConnectionClient.getInstance2();
        client.loginManager().sendAuthResponse(authCode);
    }

    @Override
    public void onAuthenticationOk() {
        finish();
    }


    public void authenticationError(boolean finishActivity) {
        if (finishActivity) {
            finish();
        }
    }

    /**
     * Fetched from the login manager on every call, so it always reflects the current login.
     */
    @Override
    public AuthProcessor authProcessor() {
        return ConnectionClient.getInstance2().loginManager().authProcessor();
    }

    @Override
    public void onB2fRoClick() {
        ConnectionClient.getInstance2().loginManager().onB2fRoClick();
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public Activity activity() {
        return this;
    }

    public void onSubmitClick(View view) {
        m_logic.submit();
    }

    public void onCancelClick(View view) {
        Logger2.log("onCancelClick()");
        onBackPressed();
    }

    /**
     * Authentication may have completed while the activity was in the background, so resume checks
     * again before starting the logic.
     */
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (finishIfAlreadyAuthenticated()) {
            return;
        }
        if (m_initialState && m_logic != null) {
            m_logic.start();
            m_initialState = false;
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        m_logic.saveState(outState);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_auth;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        if (m_logic != null) {
            final Dialog d = m_logic.createDialog(id);
            if (d != null) {
                return d;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Repeated back presses while finishing are ignored. When cancelling, the current login state
     * is cancelled first, then the authentication, with the flag set when this screen was not
     * opened from login.
     */
    @Override
    public void onBackPressed() {
        if (!isFinishing()) {
            if (m_cancelAuthOnBack && m_logic != null) {
                LoginStateMachine.State state = ConnectionClient.getInstance2().loginManager().currentLoginState();
                if (state != null) {
                    state.cancel();
                } else {
                    Logger2.warning("Current login state is null in AuthActivity/onBackPressed().");
                }
                AuthLogic.cancelAuthentication(!fromLoginActivity());
            }
            super.onBackPressed();
        } else {
            Logger2.warning("onBackPressed called when AuthActivity already finishing. Ignore it.");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These ids tell AuthLogic which views in this activity's layouts to use for code entry and
     * the challenge.
     */
    @Override
    public int editAuthCodeViewId() {
        return R.id.edit_auth_code;
    }

    @Override
    public int editAuthCode2ViewId() {
        return R.id.edit_auth_code_2;
    }

    @Override
    public int textChallengeViewId() {
        return R.id.text_challenge;
    }

    @Override
    public int imageChallengeViewId() {
        return R.id.image_challenge;
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }
}
