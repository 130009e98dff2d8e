package atws.activity.config;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import atws.activity.base.BaseActivity;

import utils.ThresholdTrigger;

/**
 * The login options (back door) screen: connection and debug settings before login. It opens after
 * five quick taps on the logo of the login or welcome screen.
 */
public class LoginOptionsActivity extends PreferenceFragmentActivity<LoginOptionsFragment> {

    static final int BACKDOOR_CLICKS = 5;

    static final long BACKDOOR_WINDOW_MS = 2000L;

    /**
     * Five taps on the view within two seconds open the login options.
     */
    public static void addBackdoorClickListener(final View target) {
        if (target == null) {
            return;
        }
        final ThresholdTrigger trigger = new ThresholdTrigger(BACKDOOR_CLICKS, () -> {
            Activity activity = activityOf(target.getContext());
            if (activity != null) {
                BaseActivity.showBackdoorScreen(activity);
            }
        }, BACKDOOR_WINDOW_MS);
        target.setOnClickListener(v -> trigger.tick());
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public LoginOptionsFragment createFragment() {
        LoginOptionsFragment fragment = new LoginOptionsFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean openInRoot() {
        return false;
    }
}
