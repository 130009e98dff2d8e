package atws.shared.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import atws.app.R;
import atws.shared.app.LoginCancellation;
import atws.shared.app.LogoutHelper;

import com.connection.auth2.AuthCallbackBase;
import com.connection.auth2.AuthProcessor;

import control.DisconnectReason;
import control.LoginFailureReason;

/**
 * The second-factor screen's logic: it shows the views of the authentication type (and hides the others), the
 * challenge of the pending authentication, takes the code the user enters and hands it to the host, offers another
 * device where the login has more than one, and cancels the login when the user backs out.
 */
public class AuthLogic {

    /** The dialog that explains the challenge. */
    public static final int CHALLENGE_HELP_DIALOG = 85;

    private static final String CHANGE_DEVICE_KEY = "atws.auth.second_factor.change_device";

    /** The screen that hosts the logic. */
    public interface Host {
        Activity activity();

        View contentView();

        /** The authentication that waits for the user; null once it was answered. */
        AuthProcessor authProcessor();

        boolean fromLoginActivity();

        void onAuthCodeSubmit(String authCode);

        void onChangeDevice();

        void onB2fRoClick();

        void onAuthenticationOk();

        int editAuthCodeViewId();

        int editAuthCode2ViewId();

        int textChallengeViewId();

        int imageChallengeViewId();

        boolean allowSmsToLorvaViaAds();
    }

    private final Host m_host;
    private final int m_authType;
    private final boolean m_dsa;
    private final boolean m_fromLogin;
    private final Runnable m_challengeHelp;
    private boolean m_changeDevice;

    public AuthLogic(Host host, Bundle savedInstanceState, int[] hide, int[] show, int authType, boolean isDsa, boolean fromLogin,
            Runnable challengeHelp) {
        m_host = host;
        m_authType = authType;
        m_dsa = isDsa;
        m_fromLogin = fromLogin;
        m_challengeHelp = challengeHelp;
        setVisibility(hide, View.GONE);
        setVisibility(show, View.VISIBLE);
        View submit = findView(R.id.button_submit);
        if (submit != null) {
            submit.setOnClickListener(v -> submit());
        }
        View cancel = findView(R.id.button_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(v -> m_host.activity().onBackPressed());
        }
        View challenge = findView(host.textChallengeViewId());
        if (challenge != null) {
            challenge.setOnClickListener(v -> m_challengeHelp.run());
        }
        if (savedInstanceState != null) {
            setChangeDevice(savedInstanceState.getBoolean(CHANGE_DEVICE_KEY, false));
        }
    }

    /** How the DSA challenge of the authentication is answered. */
    public static ADsaManager.DsaChallengeProcessor dsaChallenge(AuthProcessor processor) {
        if (processor instanceof AuthCallbackBase) {
            AuthCallbackBase callback = (AuthCallbackBase) processor;
            return ADsaManager.processor(callback.getChallenge(), callback.getVerifier());
        }
        return ADsaManager.DsaChallengeProcessor.NONE;
    }

    /** The user waits for the code (or approval) that another device delivers. */
    public static boolean isWaitingAuthType(int authType) {
        return authType == AuthTypes.LORVAVIA || authType == AuthTypes.SELECTION;
    }

    /** Finishes the screen when no authentication waits any more. */
    public static boolean finishIfAuthenticated(AuthProcessor processor, Activity activity) {
        if (processor == null) {
            activity.finish();
            return true;
        }
        return false;
    }

    /** The user backed out of the second factor: the login ends (to the login screen unless it is there already). */
    public static void cancelAuthentication(boolean toLogin) {
        LoginCancellation.setCancelled(true);
        LogoutHelper.logoutWithOptions(DisconnectReason.REGULAR, toLogin, LoginFailureReason.silent);
    }

    public View findView(int id) {
        View content = m_host.contentView();
        return content != null ? content.findViewById(id) : null;
    }

    public boolean fromLogin() {
        return m_fromLogin;
    }

    /** The companion app's ads show when the login asks for them and the host allows them. */
    public void showDsaAds(Intent intent) {
        boolean show = intent.getBooleanExtra("show.dsa.ads", false) && m_host.allowSmsToLorvaViaAds() && ADsaManager.shouldShowAds();
        setVisibility(new int[]{R.id.sdsa}, show ? View.VISIBLE : View.GONE);
    }

    /** A user who saw the card challenge a few times gets it without its long description. */
    public void reduceBingoDescription(boolean reduce, boolean isDsa) {
        if (reduce && !isDsa) {
            setVisibility(new int[]{R.id.text_bingo_message}, View.GONE);
        }
    }

    /** Offers another device for the code when the login has more than one. */
    public void setChangeDevice(boolean changeDevice) {
        m_changeDevice = changeDevice;
        View button = findView(R.id.button_req_new_security_code);
        if (button != null) {
            if (changeDevice) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(v -> m_host.onChangeDevice());
            } else if (m_authType != AuthTypes.SELECTION) {
                button.setVisibility(View.GONE);
            }
        }
    }

    /** The code field submits on the keyboard's done action; a code (not card values) is entered as one word. */
    public void initCodeEntry(boolean isCodeAuth, boolean isDsa) {
        if (isDsa) {
            return;
        }
        View view = findView(m_host.editAuthCodeViewId());
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            edit.setSingleLine(isCodeAuth);
            edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            edit.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            });
        }
    }

    /** Shows the challenge of the pending authentication. */
    public void initChallenge() {
        AuthProcessor processor = m_host.authProcessor();
        String challenge = processor instanceof AuthCallbackBase ? ((AuthCallbackBase) processor).getChallenge() : null;
        for (int id : new int[]{m_host.textChallengeViewId(), R.id.text_index_numbers}) {
            View view = findView(id);
            if (view instanceof TextView) {
                ((TextView) view).setText(challenge != null ? challenge : "");
            }
        }
    }

    public void start() {
        initChallenge();
        View edit = findView(m_host.editAuthCodeViewId());
        if (edit != null && edit.getVisibility() == View.VISIBLE) {
            edit.requestFocus();
        }
    }

    /** Hands the entered code (both parts where the second field shows) to the host; an empty code is refused. */
    public void submit() {
        String code = text(m_host.editAuthCodeViewId());
        View second = findView(m_host.editAuthCode2ViewId());
        if (second != null && second.getVisibility() == View.VISIBLE) {
            code = code + text(m_host.editAuthCode2ViewId());
        }
        if (TextUtils.isEmpty(code)) {
            View edit = findView(m_host.editAuthCodeViewId());
            if (edit instanceof EditText) {
                ((EditText) edit).setError(m_host.activity().getString(R.string.ENTER_SECURITY_CODE_v2));
            }
            return;
        }
        m_host.onAuthCodeSubmit(code);
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(CHANGE_DEVICE_KEY, m_changeDevice);
    }

    /** The challenge's explanation; null for the dialogs of others. */
    public Dialog createDialog(int id) {
        if (id != CHALLENGE_HELP_DIALOG) {
            return null;
        }
        String title = m_host.activity().getString(m_dsa ? R.string.select_auth_title : R.string.ENTER_SECURITY_CODE_v2);
        AuthProcessor processor = m_host.authProcessor();
        String challenge = processor instanceof AuthCallbackBase ? ((AuthCallbackBase) processor).getChallenge() : null;
        return new AlertDialog.Builder(m_host.activity())
                .setTitle(title)
                .setMessage(challenge != null ? challenge : "")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private String text(int viewId) {
        View view = findView(viewId);
        return view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
    }

    private void setVisibility(int[] ids, int visibility) {
        for (int id : ids) {
            View view = findView(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
