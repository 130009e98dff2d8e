/*
 * Configures the option chain web app and ties it to a ComboSubscription built from start
 * parameters kept in the fragment arguments. createWebDrivenWebAppProcessor turns those
 * parameters, the startup mode and any saved local settings into the config and init maps sent to
 * the web app. Two subscription flags, ready and combo-active, decide when the disclaimer appears.
 * It is shown right after the view is created unless a snackbar appears first; in that case
 * dismissing the snackbar sets ready, and the observer then shows the disclaimer. The page
 * configuration menu offers a way back to the legacy option chain screen when that switch is
 * enabled.
 */
package atws.activity.combo.webapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.contractdetails4.OptionChainDisclaimerBottomSheet;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.options.OptionsUtils;
import atws.shared.persistent.AppConfig;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import combo.webapp.ComboSubscription;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.contracts.ConidExchange;

import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;

import utils.SnackbarHelper;

import melneno.WebAppType;

/**
 * Fragment which shows Option chain by Web App.
 */
public class WebAppComboFragment<SubsT extends ComboSubscription> extends WebDrivenFragment<SubsT> implements ConfigMenuHost {
    /**
     * Bundle key shared by prepareStartArgs and webappStartParams, and also used in the activity's
     * intent extras.
     */
    private static final String INTENT_START_PARAM_KEY = "WebAppComboFragment.startParams";

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        // Extra args are ignored: the subscription is always built from the fragment arguments,
        // which must contain the start parameters.
        return createSubscriptionInstance(subscriptionKey, requireArguments());
    }

    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        // config selects the web app facade, while initSettings carries the contract identity,
        // rollover data and saved settings.
        Map<Object, Object> config = new HashMap<Object, Object>();
        Map<Object, Object> initSettings = new HashMap<Object, Object>();

        OptionsUtils.ComboWebAppStartParams startParams = webappStartParams(requireArguments());

        initSettings.put("underlyingConid", startParams.getUnderlyingConidEx().conid());
        initSettings.put("underlyingType", startParams.getUnderlyingSecType().getCode());
        initSettings.put("optionType", startParams.getSecType().getCode());

        Pair<ConidExchange, ?> contractToRoll = startParams.getContractToRoll();

        // ROLLOVER adds rollover data only when there is a contract to roll, sending the pair's
        // second value as the position along with the first value's conid. The selection modes
        // choose a facade instead, and any other mode adds nothing to either map.
        switch (startParams.getStartupMode()) {
            case ROLLOVER:
                if (contractToRoll != null) {
                    initSettings.put("rolloverMode", true);
                    initSettings.put("rolloverPosition", contractToRoll.second);
                    initSettings.put("rolloverConid", contractToRoll.first.conid());
                }
                break;
            case MULTIPLE_SELECTION:
                config.put("option_chain_facade", "multi_selection");
                break;
            case SINGLE_SELECTION:
                config.put("option_chain_facade", "single_selection");
                break;
        }

        // Saved settings are passed as a JSON object when they parse. Otherwise the error is
        // logged and the raw string is passed, so a malformed value does not stop the web app from
        // starting.
        String localSettings = getOrCreateSubscription().getLocalSettings();
        if (StringUtils.isNotEmpty(localSettings)) {
            try {
                initSettings.put("settings", new JSONObject(localSettings));
            } catch (JSONException e) {
                logger().err("WebAppComboFragment.createWebDrivenWebAppProcessor can't parse local settings as JSON. Local settings: " + localSettings);
                initSettings.put("settings", localSettings);
            }
        }
        return Gen2BaseWebAppProcessor.create(this, config, initSettings);
    }

    @Override
    public String loggerName() {
        return "WebAppComboFragment";
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ComboSubscription subscription = getSubscription();
        // Only a subscribed subscription is reconfigured. Reconfigure runs before resubscribe so
        // that the new subscription uses the new parameters.
        if (subscription != null && subscription.isSubscribed()) {
            Bundle startParams = intent.getExtras();
            if (startParams == null) {
                logger().err(".onNewIntent extras is null. Screen will not be reconfigured");
                return;
            }
            subscription.reconfigure(webappStartParams(startParams));
            subscription.resubscribe();
        }
    }


    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // After handling a ready signal the observer resets ready to false, so each signal leads
        // to one disclaimer check.
        getOrCreateSubscription().observeReady(getViewLifecycleOwner(), (Boolean ready) -> {
            if (ready) {
                showDisclaimerIfNeeded();
                getOrCreateSubscription().setReady(false);
            }
        });

        SnackbarHelper snackbarHelper = new SnackbarHelper();
        // While a notification snackbar is shown the disclaimer waits; dismissing the snackbar
        // sets ready to true, and the observer above turns that into a disclaimer check.
        boolean notificationShown = snackbarHelper.showIfNeeded(this, findViewById(R.id.tws_web_view), new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                getOrCreateSubscription().setReady(true);
            }
        });
        // Without a snackbar the disclaimer check runs at once.
        if (!notificationShown) {
            showDisclaimerIfNeeded();
        }
    }

    /**
     * Shows the disclaimer screen if the fragment is added.
     */
    private void showDisclaimerIfNeeded() {
        // isAdded prevents use of the child fragment manager once the fragment has left its
        // activity, and the tag lookup keeps a second sheet from being added.
        if (isAdded() && showDisclaimer()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            Fragment disclaimer = fragmentManager.findFragmentByTag(OptionChainDisclaimerBottomSheet.getTAG());
            if (disclaimer == null) {
                OptionChainDisclaimerBottomSheet
                        .newInstance().show(fragmentManager, OptionChainDisclaimerBottomSheet.getTAG());
                // Marking the combo active makes showDisclaimer return false, so the sheet is not
                // offered again while the subscription keeps this flag.
                getOrCreateSubscription().setComboActive(true);
            }
        }
    }

    /**
     * Prepares fragment arguments with parameters needed for start of fragment
     */
    public static Bundle prepareStartArgs(Bundle args, OptionsUtils.ComboWebAppStartParams pars) {
        // Stores the parameters in the given bundle and returns that same bundle.
        args.putParcelable(INTENT_START_PARAM_KEY, pars);
        return args;
    }

    /**
     * Extracts start parameters for the fragment
     */
    public static OptionsUtils.ComboWebAppStartParams webappStartParams(Bundle arguments) {
        // A missing bundle and a missing entry both throw IllegalArgumentException, so callers
        // never receive null.
        if (arguments == null) {
            throw new IllegalArgumentException("Bundle with parameters is missed");
        } else {
            // API 33 and later use the typed getParcelable, and older versions use the untyped
            // call.
            OptionsUtils.ComboWebAppStartParams result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                    arguments.getParcelable(INTENT_START_PARAM_KEY, OptionsUtils.ComboWebAppStartParams.class) :
                    arguments.getParcelable(INTENT_START_PARAM_KEY);

            if (null == result) {
                throw new IllegalArgumentException("Mandatory param missed in fragment arguments");
            }
            return result;
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> items = new ArrayList<>();

        // With the switch disabled the list stays empty.
        if (AppConfig.instance.isSwitchToLegacyOptionsChainEnabled()) {
            // Setting to revert to the legacy options chain screen.
            items.add(new PageConfigContext(R.string.REVERT_TO_LEGACY, PageConfigContext.PageConfigType.ACTION,
                    () -> {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof WebAppComboActivity) {
                            ((WebAppComboActivity) activity).openOptionsChainScreen();
                        }
                        // The dialog closes even when the host activity is not a
                        // WebAppComboActivity.
                        dismissPageConfigurationDialog();
                    }, null, "RevertToLegacy", null));
            items.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        }

        return items;
    }

    @Override
    public boolean configItemsPresent() {
        // The menu counts as present when extended features are allowed, even though
        // configItemsList may then return an empty list.
        return AppConfig.instance.isSwitchToLegacyOptionsChainEnabled() ||
                AllowedFeatures.isAtwsExtendedAllowed();
    }

    public SubsT createSubscriptionInstance(BaseSubscription.SubscriptionKey subsKey, Bundle intentArguments) {
        // Builds the subscription from the start parameters and throws if the arguments lack them.
        return (SubsT) new ComboSubscription(subsKey, webappStartParams(intentArguments));
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }

    /**
     * @return whether the disclaimer should be shown.
     */
    public boolean showDisclaimer() {
        // The disclaimer is wanted until showDisclaimerIfNeeded marks the combo active.
        return !getOrCreateSubscription().isComboActive();
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_SSO_JSI;
    }
}
