/*
 * Runs the "refer a friend" screen: it fetches a referral code through an SSO parameter request
 * and then shares a link built from that code by SMS, email, clipboard or the system share sheet,
 * or just shows the link. Taps on the share buttons arrive through onShareClicked and set
 * m_shareAction. requestReferralCode then starts the request, and its callback hands the code to
 * executeShare on the UI thread, which dispatches on m_shareAction and resets it to 0. handleError
 * also resets it to 0. While the value is nonzero, further taps are ignored. The pending action
 * and the cached code survive stop/start and recreation, so an interrupted share is resumed in
 * onStart.
 */
package atws.activity.rating;

import account.AllocationDataHolder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import account.Account;

import java.text.MessageFormat;

import app.launch.LaunchTarget;

import app.resources2.ResourceStrings;

import org.json.JSONException;

import ssoserver.RestWebAppSsoParamsMgr;

import sso.SsoTokenRequest;

import utils.ResultCallback;

/**
 * The activity is its own fragment's ShareClickListener. Subclasses choose the concrete fragment
 * through createFriendReferralFragment.
 */
public abstract class FriendReferralActivity<U extends FriendReferralFragment> extends BaseSingleFragmentActivity<FriendReferralFragment> implements FriendReferralFragment.ShareClickListener {
    /**
     * Intent extra keys, written by putIntentExtras and read in onCreateGuarded, onShareClicked,
     * onStart and executeShare.
     */
    private static final String TELEMETRY = "atws.activity.rating.TELEMETRY";
    private static final String SHARE_MESSAGE_SUBJECT_ID = "atws.activity.rating.SHARE_MESSAGE_SUBJECT_ID";
    private static final String SHARE_MESSAGE_CONTENT_ID = "atws.activity.rating.SHARE_MESSAGE_CONTENT_ID";
    private static final String SHARE_EMAIL_CONTENT_ID = "atws.activity.rating.SHARE_EMAIL_CONTENT_ID";
    private static final String REQUEST_CODE_ON_START = "atws.activity.rating.REQUEST_CODE_ON_START";
    /**
     * Saved-instance-state keys for the pending share action and the cached referral code.
     */
    private static final String SHARE_ACTION = "FriendReferralActivity.shareAction";
    private static final String REFERRAL_CODE = "FriendReferralActivity.referralCode";
    /**
     * The referral code is appended to this prefix to form the link that is shared or shown.
     */
    private static final String REFERRAL_URL = "https://broker.example/referral/";
    private static final String DISCLAIMER_VERSION = "20220523";

    /**
     * Read once from the intent. It gates the one-time disclaimer telemetry in onResumeGuarded.
     */
    private boolean m_telemetry;
    /**
     * True only on a fresh creation (no saved state), so the telemetry is not re-sent after
     * recreation.
     */
    private boolean m_firstStart;
    /**
     * Kept so onStop can cancel a request still in flight. m_shareAction is left as it is, so
     * onStart issues the request again.
     */
    private SsoTokenRequest m_ssoCallback;
    /**
     * Both intents are null when no installed app can handle them, and then their buttons are not
     * offered.
     */
    private Intent m_emailIntent;
    private Intent m_smsIntent;
    /**
     * Share action the user has selected, 0 if none is in progress.
     * INITIAL (16) means that only the referral link is to be shown.
     */
    private int m_shareAction = 0;
    /**
     * Referral code fetched from the server earlier, if any.
     */
    private String m_referralCode;

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public final U createFragment() {
        // Clipboard and generic share are always offered, while SMS and email depend on an
        // available handler. Example: SMS available and email not gives 4|8|1 = 13.
        int shareActions = FriendReferralFragment.CLIPBOARD | FriendReferralFragment.SHARE;
        if (m_smsIntent != null) {
            shareActions |= FriendReferralFragment.SMS;
        }
        if (m_emailIntent != null) {
            shareActions |= FriendReferralFragment.EMAIL;
        }
        return createFriendReferralFragment(shareActions);
    }

    public abstract U createFriendReferralFragment(int shareActions);

    /**
     * Returns null once the activity is destroyed or the fragment is missing or detached, so late
     * network callbacks skip UI updates instead of touching a dead fragment.
     */
    public FriendReferralFragment fragmentSafe() {
        FriendReferralFragment fragment = fragment();
        return (isDestroyed() || fragment == null || fragment.isDetached()) ? null : fragment;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_telemetry = getIntent().getBooleanExtra(TELEMETRY, false);

        // The handler intents are resolved before super.onCreateGuarded, because the super call
        // can create the fragment through createFragment, which reads them to build the share
        // mask.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        m_smsIntent = (intent.resolveActivity(getPackageManager()) != null) ? intent : null;

        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        m_emailIntent = (i.resolveActivity(getPackageManager()) != null) ? i : null;

        super.onCreateGuarded(savedInstanceState);

        if (savedInstanceState != null) {
            m_firstStart = false;
            m_shareAction = savedInstanceState.getInt(SHARE_ACTION);
            m_referralCode = savedInstanceState.getString(REFERRAL_CODE);
        } else {
            m_firstStart = true;
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs once per fresh creation. Telemetry is sent only when both a master account exists
        // and the intent enabled telemetry, and any other case is just logged.
        if (m_firstStart) {
            m_firstStart = false;
            Account account = AllocationDataHolder.getMasterAccount();
            if (account != null && m_telemetry) {
                ConnectionController.getInstance().getOrderCache().sendDisclaimerTelemetry(DISCLAIMER_VERSION, account.getAccountId());
            } else {
                logger().err("Friend Referral is opened first time, but master account is null or telemetry is disabled.");
            }
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putInt(SHARE_ACTION, m_shareAction);
        outState.putString(REFERRAL_CODE, m_referralCode);
    }

    @Override
    public void registerFragment(Fragment fragment) {
        super.registerFragment(fragment);
        // Wires this activity in as the click listener of the registered fragment, so button taps
        // reach onShareClicked.
        fragment().setOnFriendReferralFragmentListenerListener(this);
    }

    @Override
    public void onShareClicked(int shareAction) {
        // Only one share runs at a time. Both executeShare and handleError set the value back to
        // 0, which unblocks this check.
        if (m_shareAction != 0) {
            // Something in progress, new share action on UI is not allowed, menu should not react.
            return;
        }
        m_shareAction = shareAction;
        // A cached code is reused only in request-on-start mode, because the callback caches the
        // code only in that mode. Otherwise every tap fetches a fresh code.
        if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false) && m_referralCode != null) {
            runOnUiThread(() -> executeShare(m_referralCode));
        } else {
            requestReferralCode();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // In request-on-start mode with nothing pending, a cached code is shown right away.
        // Without a code, the INITIAL pseudo-action makes the request below fetch the code and
        // display the link.
        if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false) && m_shareAction == 0) {
            if (m_referralCode != null) {
                updateReferralLink(m_referralCode);
            } else {
                m_shareAction = FriendReferralFragment.INITIAL;
            }
        }
        // Resumes a pending action, either from a tap interrupted by onStop or from restored
        // state: it fetches the code if none is cached, else shares immediately.
        if (m_shareAction != 0) {
            if (m_referralCode == null) {
                requestReferralCode();
            } else {
                executeShare(m_referralCode);
            }
        }
    }

    @Override
    public void onStop() {
        // Cancelling here ensures no callback arrives while stopped. The still-set m_shareAction
        // makes onStart request again.
        if (m_ssoCallback != null) {
            m_ssoCallback.cancel();
        }
        super.onStop();
    }

    private void requestReferralCode() {
        LaunchTarget target = new LaunchTarget(this);
        // When the launch target has no intent, the request is not made and the error state is
        // shown.
        if (target.hasIntent()) {
            FriendReferralFragment fragment = fragmentSafe();
            if (fragment != null) {
                fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.LOADING);
            }
            try {
                // The callback may run off the UI thread, so the share and the error handling are
                // posted with runOnUiThread. The response object is cast to String and taken as
                // the referral code.
                m_ssoCallback = new SsoTokenRequest(target.getAccount().getAccountId(), new ResultCallback() {
                    @Override
                    public void onResult(Object responseObj) {
                        onReferralCodeReceived((String) responseObj);
                    }

                    @Override
                    public void onFail(String errorMsg) {
                        logger().err("Friend Referral Code request failed. Reason = " + errorMsg);
                        runOnUiThread(this::handleErrorOnUi);
                    }

                    public final void executeShareOnUi(String code) {
                        shareWithCode(FriendReferralActivity.this, code);
                    }

                    public final void handleErrorOnUi() {
                        onReferralError(FriendReferralActivity.this);
                    }

                    public void onReferralCodeReceived(String responseObj) {
                        // The code is cached only in request-on-start mode. This cache is what
                        // lets onShareClicked and onStart skip later requests.
                        if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false)) {
                            setReferralCode(FriendReferralActivity.this, responseObj);
                        }
                        runOnUiThread(() -> executeShareOnUi(responseObj));
                    }
                });
                logger().log("Referral Code is requested with shareAction = " + m_shareAction, true);
                RestWebAppSsoParamsMgr.requestSsoParams(this, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, m_ssoCallback);
            } catch (JSONException e) {
                logger().err("Referral Code is requested with shareAction = " + m_shareAction + ", feature is allowed and master is " + target.getAccount(), e);
                handleError();
            }
        } else {
            logger().err("Referral Code is requested with shareAction = " + m_shareAction + ", but this feature is not allowed and master is " + target.getAccount());
            handleError();
        }
    }

    /**
     * Static bridges that let the anonymous callback reach private members of the enclosing
     * activity.
     */
    public static void setReferralCode(FriendReferralActivity activity, String code) {
        activity.m_referralCode = code;
    }

    public static void shareWithCode(FriendReferralActivity activity, String code) {
        activity.executeShare(code);
    }

    public static void onReferralError(FriendReferralActivity activity) {
        activity.handleError();
    }

    private void executeShare(String referralCode) {
        logger().log("Referral Code is shared with shareAction = " + m_shareAction, true);
        // The three texts come from resource ids passed as intent extras. MessageFormat then fills
        // the link into the message and email templates, while the subject takes no argument.
        Bundle extras = getIntent().getExtras();
        String link = REFERRAL_URL + referralCode;
        String message = MessageFormat.format(ResourceStrings.getStringReplacing(extras.getInt(SHARE_MESSAGE_CONTENT_ID), "${mobileTws}"), link);
        String emailMessage = MessageFormat.format(ResourceStrings.getStringReplacing(extras.getInt(SHARE_EMAIL_CONTENT_ID), "${mobileTws}"), link);
        String subject = ResourceStrings.getStringReplacing(extras.getInt(SHARE_MESSAGE_SUBJECT_ID), "${mobileTws}");

        // m_shareAction holds a single action here, not a mask. An unknown value is logged and
        // then treated as done, so the reset below still happens.
        switch (m_shareAction) {
            case FriendReferralFragment.SMS:
                composeSMS(message);
                break;
            case FriendReferralFragment.EMAIL:
                composeEmail(emailMessage, subject);
                break;
            case FriendReferralFragment.CLIPBOARD:
                // Only the bare link is copied, not the message text.
                copyToClipboard(link);
                break;
            case FriendReferralFragment.SHARE:
                shareContent(message, subject);
                break;
            case FriendReferralFragment.INITIAL:
                updateReferralLink(referralCode);
                break;
            default:
                logger().err("Refer a Fiend - Unknown share action (" + m_shareAction + ") arrived to execute sharing Referral Code.");
                break;
        }
        // Resetting after dispatch lets the next tap through, and the spinner shown by
        // requestReferralCode is hidden.
        m_shareAction = 0;
        FriendReferralFragment fragment = fragmentSafe();
        if (fragment != null) {
            fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.NONE);
        }
    }

    private void updateReferralLink(String referralCode) {
        FriendReferralFragment fragment = fragmentSafe();
        if (fragment != null) {
            // The INITIAL action and request-on-start mode show the link in the fragment instead
            // of sharing it.
            fragment.updateReferralLinkInUi(REFERRAL_URL + referralCode);
            fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.NONE);
        }
    }

    private void composeSMS(String message) {
        // Reuses the intent resolved in onCreateGuarded. This is reached only when the SMS button
        // was offered, which requires that intent to be non-null.
        m_smsIntent.putExtra("sms_body", message);
        startActivity(m_smsIntent);
    }

    private void composeEmail(String message, String subject) {
        m_emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        m_emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        startActivity(m_emailIntent);
    }

    private void shareContent(String message, String subject) {
        // The chooser lets the user pick any app that accepts plain text.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(sharingIntent, ResourceStrings.getString(R.string.FRIEND_REFERRAL_SHARE_HEADER)));
    }

    private void copyToClipboard(String link) {
        BaseUIUtil.copyToClipboard(this, link, ResourceStrings.getString(R.string.FRIEND_REFERRAL_SHARE_HEADER));
        Toast.makeText(this, R.string.FRIEND_REFERRAL_SHARE_COPIED, Toast.LENGTH_SHORT).show();
    }

    private void handleError() {
        // Clears the pending action so the user can tap again, and shows the error state if the
        // fragment is still usable.
        m_shareAction = 0;
        FriendReferralFragment fragment = fragmentSafe();
        if (fragment != null) {
            fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.ERROR);
        }
    }

    /**
     * Helper for callers launching a subclass. It sets every extra this activity reads, and the
     * three ints are string resource ids used by executeShare.
     */
    public static Intent putIntentExtras(Intent intent, boolean telemetry, int shareMessageSubjectId, int shareMessageContentId, int emailMessageContentId, boolean requestCodeOnStart) {
        intent.putExtra(TELEMETRY, telemetry);
        intent.putExtra(SHARE_MESSAGE_SUBJECT_ID, shareMessageSubjectId);
        intent.putExtra(SHARE_MESSAGE_CONTENT_ID, shareMessageContentId);
        intent.putExtra(SHARE_EMAIL_CONTENT_ID, emailMessageContentId);
        intent.putExtra(REQUEST_CODE_ON_START, requestCodeOnStart);
        return intent;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
