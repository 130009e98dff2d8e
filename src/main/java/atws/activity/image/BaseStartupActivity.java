package atws.activity.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.bridge.LoginSubscription;
import app.bridge.TwsPlatformImpl;
import app.navigation.NavigationHub;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.impact.welcome.ImpactWelcomeActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppConfig;

import control.AllowedFeatures;

import text.StringUtils;

import utils.Logger2;

/**
 * The splash screen: it shows its fragment while the platform finishes starting (StartupSubscription),
 * then goes on to the welcome screen on a device where nobody has logged in yet, else to the login
 * screen.
 */
public abstract class BaseStartupActivity extends BaseActivity<StartupSubscription> {

    private static boolean s_started;

    private static boolean s_zenithAuthStarted;

    private StartupSubscription m_subscription;

    private boolean m_proceeded;

    /**
     * Whether a startup screen was created in this process.
     */
    public static boolean isStarted() {
        return s_started;
    }

    /**
     * Whether a login that authenticates with a given token was started from outside the login
     * screen.
     */
    public static boolean zenithAuthStarted() {
        return s_zenithAuthStarted;
    }

    public static void startLoginActivity(Activity activity, boolean finishCurrent) {
        activity.startActivity(new Intent(activity, LoginSubscription.getLoginActivityClass()));
        if (finishCurrent) {
            activity.finish();
        }
    }

    /**
     * Opens the login screen, which logs in at once with the credential and token (see
     * LoginActLogic.autoLoginFromIntent).
     */
    public static void startLoginActivityAndAuthenticate(Activity activity, boolean finishCurrent, String credential, String token, long tokenTypeFlag) {
        s_zenithAuthStarted = true;
        Intent intent = new Intent(activity, LoginSubscription.getLoginActivityClass());
        intent.putExtra("atws.paid.auto.login", true);
        intent.putExtra("atws.paid.auto.login.credentials", credential);
        intent.putExtra("atws.paid.auto.login.token", token);
        intent.putExtra("atws.paid.auto.login.token.type.flag", tokenTypeFlag);
        activity.startActivity(intent);
        if (finishCurrent) {
            activity.finish();
        }
    }

    public abstract Fragment createFragment();

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // The splash starts the app's platform unless it runs already (started by the push service);
        // StartupSubscription then waits for its PLATFORM_READY.
        if (TwsPlatformImpl.getInstance() == null) {
            NavigationHub.initPlatform(BaseTwsPlatform.PlatformContext.TwsApp);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        s_started = true;
        FrameLayout holder = new FrameLayout(this);
        holder.setId(R.id.fragment_holder);
        setContentView(holder);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, createFragment()).commit();
        }
        m_subscription = locateSubscription();
        if (m_subscription == null) {
            m_subscription = new StartupSubscription(createSubscriptionKey());
        }
    }

    @Override
    public BaseSubscription getSubscription() {
        return m_subscription != null ? m_subscription : super.getSubscription();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_subscription != null) {
            onStateChange(m_subscription.getState());
        }
    }

    /**
     * Called by the subscription as the startup goes on; once it is done the screen goes on.
     */
    public void onStateChange(int state) {
        if (state == StartupSubscription.STATE_DONE && !m_proceeded && !isFinishing()) {
            m_proceeded = true;
            Logger2.log(getClass().getSimpleName() + ": startup done", true);
            onStartupDone();
        }
    }

    public void onStartupDone() {
        if (showWelcome()) {
            Intent intent = new Intent(this, AllowedFeatures.isImpactBuild() ? ImpactWelcomeActivity.class : WelcomeActivity.class);
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
        } else {
            startLoginActivity(this, true);
        }
    }

    /**
     * The welcome screen is for a device where nobody has logged in yet and where it was not
     * left for the login.
     */
    public boolean showWelcome() {
        AppConfig config = AppConfig.instance;
        return StringUtils.isEmpty(config.getUname()) && !config.isRtaoWelcomeScreen();
    }
}
