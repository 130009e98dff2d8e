/*
 * Drives the impact welcome page inside a LorvaVia host fragment. The constructor either adds a
 * WelcomeFragment with trade and sign up buttons or finds the restored one by tag, then registers
 * itself as that fragment's listener. A trade tap records the welcome screen in AppConfig and
 * opens login, and a sign up tap opens SignUpActivity. The remaining welcome callbacks do nothing.
 */
package atws.impact.welcome;

import android.os.Bundle;

import atws.activity.image.BaseStartupActivity;
import atws.activity.image.WelcomeFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.impact.welcome.signup.SignUpActivity;
import atws.shared.persistent.AppConfig;
import atws.shared.util.LinksUtils;

import welcome.WelcomeListener;

/**
 * The impact welcome screen: the welcome page with its log in and sign up buttons.
 */
public class ImpactWelcomeController extends LorvaViaFragmentController implements WelcomeListener {

    /**
     * The same tag is used when adding the fragment and when looking it up after a restore, so the
     * two must match.
     */
    static final String WELCOME_TAG = "welcome";

    public ImpactWelcomeController(Bundle savedInstanceState, LorvaViaHostFragment<?, ?> hostFragment, int rootHolder) {
        super(savedInstanceState, hostFragment, rootHolder);
        WelcomeFragment fragment;
        if (savedInstanceState == null) {
            fragment = new WelcomeFragment();
            // The two flags are combined with bitwise OR, so the fragment is asked for both the
            // trade and the sign up buttons.
            fragment.setArguments(WelcomeFragment.createBundle(WelcomeFragment.TRADE | WelcomeFragment.SIGN_UP));
            // commitNow adds the fragment at once, so it is in place before the listener is set
            // below.
            fragmentManager().beginTransaction().add(rootHolder, fragment, WELCOME_TAG).commitNow();
        } else {
            fragment = (WelcomeFragment) fragmentManager().findFragmentByTag(WELCOME_TAG);
        }
        // On restore the lookup can come back empty, in which case no listener is set.
        if (fragment != null) {
            fragment.setOnWelcomeFragmentListener(this);
        }
    }

    @Override
    public void onTradeClicked() {
        AppConfig.instance.setRtaoWelcomeScreen(true);
        BaseStartupActivity.startLoginActivity(getHostFragment().requireActivity(), true);
    }

    @Override
    public void onSignUpClicked(LinksUtils.TwsSignupType tsAccountType) {
        getHostFragment().startActivity(SignUpActivity.createIntent(getHostFragment().requireContext()));
    }

    @Override
    public void onTryDemoClicked() {
    }

    @Override
    public void onContactUsClicked() {
    }

    @Override
    public void onLogoClicked() {
    }

    @Override
    public void onSecondaryAction() {
    }

    @Override
    public void onWhyIbClicked() {
    }
}
