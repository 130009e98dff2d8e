/*
 * Drives the welcome screen hosted by WelcomeHostFragment. It chooses which buttons
 * WelcomeFragment shows through a bit mask placed in the fragment arguments, and it registers
 * itself as the fragment's listener when the fragment is created. Each button press becomes
 * navigation to login, sign-up, demo login, help or login options. Debug builds replace the
 * sign-up and why-ib destinations with logins that use keys from BuildKeys. It also serves as the
 * UI provider for DemoLoginLogic, showing that logic's dialogs and toasts through the host
 * activity.
 */
package atws.activity.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.signup.TwsSignUpActivity;
import atws.app.R;
import atws.shared.activity.login.DemoLoginLogic;
import atws.shared.activity.login.DemoLoginPanel;
import atws.shared.app.Analytics;
import atws.shared.app.BaseClient;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.ui.component.HelpLauncher;
import atws.shared.util.LinksUtils;
import atws.shared.util.RequestCodes;

import build.BuildKeys;

import control.AllowedFeatures;
import control.ConnectionController;

import lorvavia.FragmentHostController;

import functions.IndexMapper;

import app.resources2.ResourceStrings;

import models.ImpactWelcomeModel;

import text.StringUtils;

import utils.ThresholdTrigger;

import welcome.WelcomeListener;

public class WelcomeController extends FragmentHostController implements WelcomeListener, DemoLoginLogic.DemoLoginUiProvider {

    public ThresholdTrigger logoTrigger;

    public WelcomeController(Bundle savedInstanceState, LorvaViaHostFragment lorvaViaHostFragment, int modelId, Bundle arguments) {
        super(savedInstanceState, lorvaViaHostFragment, modelId, arguments);
        // The ready state is set only on a fresh start, and the mapper returns true for every
        // model value.
        if (savedInstanceState == null) {
            setReadyState(mapModel(model(), new IndexMapper<ImpactWelcomeModel, Boolean>() {
                @Override
                public Boolean map(ImpactWelcomeModel impactWelcomeModel) {
                    return true;
                }
            }));
        }
    }

    public static Bundle createArguments() {
        return WelcomeFragment.createBundle(computeButtonFlags());
    }

    /**
     * Builds the WelcomeFragment button mask, in which TRADE is always set and IB_KEY never is.
     * Example: a non-API release build with demo mode available and a contact-us URL gives
     * SIGN_UP|TRADE|CONTACT_US|TRY_DEMO|WHY_IB = 0x2|0x4|0x8|0x10|0x20 = 0x3E.
     */
    public static int computeButtonFlags() {
        boolean isIBAPI = AllowedFeatures.isIBAPI();
        boolean debugBuild = ConnectionController.isDebugBuild();
        int buttonFlags = DemoLoginPanel.isDemoModeAvailableFor(isIBAPI, debugBuild) ? WelcomeFragment.SIGN_UP : 0;
        buttonFlags |= WelcomeFragment.TRADE;
        if (DemoLoginPanel.canShowDemoLoginFor(isIBAPI, debugBuild)) {
            // TRADE is already set above, so in effect this adds only CONTACT_US.
            buttonFlags |= WelcomeFragment.TRADE | WelcomeFragment.CONTACT_US;
        }
        if (StringUtils.isNotEmpty(getContactUsUrl())) {
            buttonFlags |= WelcomeFragment.CONTACT_US;
        }
        // Release builds always get TRY_DEMO; debug builds get it only when direct demo is
        // configured.
        if (!debugBuild || MiscUrlStorage.isDirectDemo()) {
            buttonFlags |= WelcomeFragment.TRY_DEMO;
        }
        // Debug builds show WHY_IB only with a non-blank secondaryKey, which onWhyIbClicked uses
        // for its login.
        if (!isIBAPI && (!debugBuild || StringUtils.isNotBlank(BuildKeys.secondaryKey))) {
            buttonFlags |= WelcomeFragment.WHY_IB;
        }
        return buttonFlags;
    }

    @Override
    public ImpactWelcomeModel createModel() {
        return modelStorage().getModel(modelId());
    }

    @Override
    public String getScreenName() {
        return ImpactWelcomeModel.SCREEN_NAME;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 0 is Activity.RESULT_CANCELED, so leaving sign-up without completing it sends
        // the user to the login screen.
        if (requestCode == RequestCodes.SIGN_UP && resultCode == 0) {
            BaseStartupActivity.startLoginActivity(getHostFragment().requireActivity(), true);
        }
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult onBackPressed() {
        // Lets the fragment release its entry-point controller before the base class handles the
        // back press.
        WelcomeFragment fragment = (WelcomeFragment) getFragment();
        if (fragment != null) {
            fragment.onBackPressed();
        }
        return super.onBackPressed();
    }

    public static String getContactUsUrl() {
        return ResourceStrings.getString(R.string.welcome_contact_us_url);
    }

    /**
     * Static variant for callers that have only an Activity; unlike launchSignUpForResult, it
     * brings no result back to onActivityResult. The analytics event is logged in both branches
     * and is labelled by build type.
     */
    public static void launchSignUp(Activity activity, LinksUtils.TwsSignupType tsAccountType) {
        if (ConnectionController.isDebugBuild()) {
            BaseClient.getInstance().startLogin(BuildKeys.tertiaryKey);
        } else {
            TwsSignUpActivity.startSignUp(activity, tsAccountType);
        }
        Analytics.logEvent(Analytics.Event.SIGN_UP, ConnectionController.isDebugBuild() ? "WL" : "IB");
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onFragmentCreated(Fragment fragment, Bundle savedInstanceState) {
        bindFragmentListener((WelcomeFragment) fragment, savedInstanceState);
    }

    @Override
    public void onTryDemoClicked() {
        logger.debug("Welcome screen: \"Try Demo\" pressed");
        // Passing this as the UI provider means DemoLoginLogic shows its dialogs and toasts
        // through showDialog and showToast below.
        DemoLoginLogic.loginWithDemoEmail(null, this);
    }

    @Override
    public void onTradeClicked() {
        logger.debug("Welcome screen: Trade pressed");
        AppConfig.instance.setRtaoWelcomeScreen(true);
        BaseStartupActivity.startLoginActivity(getHostFragment().requireActivity(), true);
    }

    @Override
    public void onContactUsClicked() {
        String contactUsUrl = getContactUsUrl();
        // An empty contact-us URL falls back to the built-in auto help page.
        HelpLauncher.open(getHostFragment().requireContext(), !StringUtils.isNotEmpty(contactUsUrl) ? "lorvavia://auto_help.html" : contactUsUrl);
    }

    @Override
    public void onLogoClicked() {
        // Created lazily and then kept, so taps accumulate in one trigger, and its arguments 5 and
        // 2000 decide when openLoginOptions runs. Taps reach this method only when the fragment
        // received IB_KEY.
        if (logoTrigger == null) {
            logoTrigger = new ThresholdTrigger(5, () -> openLoginOptions(), 2000);
        }
        logoTrigger.tick();
    }

    public final void openLoginOptions() {
        getHostFragment().startActivity(new Intent(getHostFragment().requireContext(), LoginOptionsActivity.class));
    }

    @Override
    public WelcomeFragment createFragment() {
        return new WelcomeFragment();
    }

    public void bindFragmentListener(WelcomeFragment fragment, Bundle savedInstanceState) {
        fragment.setOnWelcomeFragmentListener(this);
    }

    @Override
    public void
    onSecondaryAction() {
    }

    @Override
    public void
    onSignUpClicked(LinksUtils.TwsSignupType tsAccountType) {
        launchSignUpForResult(tsAccountType);
    }

    /**
     * Started for a result with RequestCodes.SIGN_UP so that onActivityResult can react when
     * sign-up is cancelled.
     */
    public final void launchSignUpForResult(LinksUtils.TwsSignupType tsAccountType) {
        if (ConnectionController.isDebugBuild()) {
            BaseClient.getInstance().startLogin(BuildKeys.tertiaryKey);
        } else {
            TwsSignUpActivity.startSignUpForResult(getHostFragment(), tsAccountType, RequestCodes.SIGN_UP);
        }
        Analytics.logEvent(Analytics.Event.SIGN_UP, ConnectionController.isDebugBuild() ? "WL" : "IB");
    }

    @Override
    public void onWhyIbClicked() {
        if (ConnectionController.isDebugBuild()) {
            BaseClient.getInstance().startLogin(BuildKeys.secondaryKey);
        } else {
            LinksUtils.openWhyIb();
        }
    }

    @Override
    public boolean showDialog(final int id, Bundle data) {
        return getHostFragment().requireActivity().showDialog(id, data);
    }

    @Override
    public void showToast(int messageId, int duration) {
        Toast.makeText(getHostFragment().requireContext(), messageId, duration).show();
    }

    public static boolean hasExtraFlags() {
        // Masks out TRADE, which computeButtonFlags always sets. A mask of 0x4 gives false, and
        // 0x14 (TRADE plus TRY_DEMO) gives true.
        return (computeButtonFlags() & ~WelcomeFragment.TRADE) != 0;
    }
}
