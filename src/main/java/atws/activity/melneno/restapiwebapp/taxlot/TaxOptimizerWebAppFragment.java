/*
 * Runs the tax optimizer web app with an account chooser above it. The subscription starts with an
 * account taken from the arguments or chosen as a fallback, plus a flag for whether a dropdown
 * selector applies. On a fresh start the chooser mode (dropdown, label or hidden) comes from
 * primary chooser mode and the initialResponseStart param, and it is restored from saved state
 * after recreation. The chooser is built disabled. The WebProcessor re-enables it through
 * m_enableAccountChoicer, and that runnable also resets the subscription's close session dialog
 * state, which backPressActionForLoadedWebApp reads to decide each back press.
 */
package atws.activity.melneno.restapiwebapp.taxlot;

import account.AllocationDataHolder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.base.BackPressAction;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooser;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import account.Account;

import control.AllowedFeatures;
import control.ConnectionController;

import java.util.List;

import utils.SnackbarHelper;

import text.StringUtils;

import melneno.WebAppType;

public class TaxOptimizerWebAppFragment extends RestWebAppFragment<TaxOptimizerWebAppSubscription> implements IAccountChooserProvider, ConfigMenuHost {

    /**
     * Created lazily in setAccountChooser and null until then. The lifecycle hooks and
     * getAccountChoicerView all check it first.
     */
    private AccountChooser m_accountChooserAdapter;
    private ViewGroup m_accountChooserContainer; // Kept to show/hide the account chooser in showAccountChooserInGUI().
    /**
     * These two flags are set from accountChoicerMode on a fresh start and from saved state after
     * recreation. At most one is true on a fresh start.
     */
    private boolean m_accountChoicerViewVisible;
    private boolean m_accountLabelVisible;
    private static final String ACCOUNT_CHOICER_VIEW_VISIBLE_KEY = "account_choicer_visible";
    private static final String ACCOUNT_LABEL_VISIBLE_KEY = "account_label_visible";

    @Override
    public TaxOptimizerWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        // The starting account is resolved from the arguments before the subscription is built.
        final Account initiallyRequestedAccount = currentAccount();
        // A selector is requested only in DROPDOWN mode. LABEL and HIDE pass false.
        final boolean shouldHaveAccountSelector = accountChoicerMode() == AccountChoicerMode.DROPDOWN;
        return new TaxOptimizerWebAppSubscription(key, params, initiallyRequestedAccount, shouldHaveAccountSelector);
    }

    @Override
    public String loggerName() {
        return "TaxOptimizerWebAppFragment";
    }

    /**
     * An account id in the params wins and is looked up among allocation data. Otherwise the
     * connection's current account is used if it is an allocation, else the first entry of
     * getAllocations(2L), else null. For example, with a non-allocation current account and two
     * allocation groups, the first group is returned.
     */
    private Account currentAccount() {
        Account result;
        WebAppParams params = WebHtmlUtil.getWebAppUrlData(getArguments());
        String accountSpecifiedInParams = params != null ? params.accountId() : null;
        if (!StringUtils.isEmpty(accountSpecifiedInParams)) {
            result = AllocationDataHolder.findAccount(accountSpecifiedInParams);
        } else {
            result = ConnectionController.getInstance().getCurrentAccount();
            if (result == null || !result.isAllocation()) {
                List<Account> groups = AllocationDataHolder.getAllocations(2L);
                result = groups.size() > 0 ? groups.get(0) : null;
            }
        }
        return result;
    }

    /**
     * In primary chooser mode, a non-empty initialResponseStart gives LABEL and a missing or empty
     * one gives DROPDOWN. Outside that mode the result is always HIDE.
     */
    @Override
    public AccountChoicerMode accountChoicerMode() {
        final WebAppParams params = WebHtmlUtil.getWebAppUrlData(getArguments());
        final boolean hasInitialResponseStartParam = params != null && StringUtils.isNotEmpty(params.initialResponseStart());
        if (ConnectionController.getInstance().isPrimaryChooserMode()) {
            return hasInitialResponseStartParam ? AccountChoicerMode.LABEL : AccountChoicerMode.DROPDOWN;
        } else {
            return AccountChoicerMode.HIDE;
        }
    }

    /**
     * Picks the back press action from the close session dialog state. After too many suppressed
     * backs the subscription data is dumped.
     */
    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        final TaxOptimizerWebAppSubscription s = subscription();
        final TaxOptimizerWebAppSubscription.CloseSessionDialogState dialogState = s.getCloseSessionDialogState();
        // The counter is reset on every state except REQUESTED, so only consecutive suppressed
        // backs are counted.
        if (dialogState != TaxOptimizerWebAppSubscription.CloseSessionDialogState.REQUESTED) {
            m_suppressedBacksCount = 0; // reset
        }
        switch (dialogState) {
            case INITIAL:
                return BackPressAction.HANDLE_IN_WEB_APP;
            case REQUESTED:
                m_suppressedBacksCount++;
                // With the limit at 2, the third consecutive REQUESTED back (count 3) dumps the
                // subscription data and resets the count to 0. That back is still suppressed.
                if (m_suppressedBacksCount > BACKS_BEFORE_AUTO_SUBSCRIPTION_CLOSE) {
                    s.dumpSubscriptionData();
                    m_suppressedBacksCount = 0;
                }
                return BackPressAction.SUPPRESS;
            case EXIT_ALLOWED:
                return BackPressAction.CLOSE;
            // Any other state closes the screen, the same as EXIT_ALLOWED.
            default:
                return BackPressAction.CLOSE;
        }
    }

    @Override
    public boolean configItemsPresent() {
        // Config menu items are offered only when the extended feature is allowed.
        return control.AllowedFeatures.isAtwsExtendedAllowed();
    }

    /**
     * This counter is not saved in instance state, so it starts again at 0 when the fragment is
     * recreated.
     */
    private int m_suppressedBacksCount = 0;
    private static final int BACKS_BEFORE_AUTO_SUBSCRIPTION_CLOSE = 2;

    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        // The processor receives the runnable field, so posting it later acts on this fragment's
        // chooser and subscription.
        return new WebProcessor(this, m_enableAccountChoicer);
    }

    /**
     * Re-enables the account chooser and resets the close session dialog state.
     */
    private final Runnable m_enableAccountChoicer = () -> {
        // The view is null when the chooser was never built, for example in HIDE mode or before a
        // web view existed.
        final AccountChoicerView choicer = getAccountChoicerView();
        if (choicer != null) {
            choicer.setEnabled(true);
        }
        final BaseSubscription s = getSubscription();
        // The instanceof test also skips a null subscription.
        if (s instanceof TaxOptimizerWebAppSubscription) {
            ((TaxOptimizerWebAppSubscription) s).setCloseSessionDialogState(TaxOptimizerWebAppSubscription.CloseSessionDialogState.INITIAL);
        }
    };

    public static class WebProcessor extends Gen2BaseWebAppProcessor {

        /**
         * Bound to the main looper so the posted runnable changes views on the UI thread.
         */
        public final Handler handler = new Handler(Looper.getMainLooper() );
        public final Runnable enableAccountChoicer;

        public WebProcessor(WebDrivenHost browsable, Runnable enableAccountChoicer) {
            super(browsable);
            this.enableAccountChoicer = enableAccountChoicer;
        }

        @Override
        public String getProcessorName() {
            return "TaxOptimizerWebAppFragment.WebProcessor";
        }
        @Override
        public void onReady(Integer initialResponseStatus) {
            // A pending run is cancelled first so that repeated onReady calls never stack. Only a
            // null status schedules a new run, 1500 ms later, and a non-null status leaves nothing
            // scheduled.
            handler.removeCallbacks(enableAccountChoicer);
            if (initialResponseStatus == null) {
                final long WARNING_DELAY_MS = 1500;
                handler.postDelayed(enableAccountChoicer, WARNING_DELAY_MS );
            }
            super.onReady(initialResponseStatus);
        }

        /**
         * Returns the loggable form of the url from the host's subscription, or "undefined" without one.
         */
        @Override
        public String normalizeUrl(String urlToLoad) {
            // Returns "undefined" when there is no host or the host has no subscription yet.
            final WebDrivenHost host = this.mcontextProvider;
            if (host != null) {
                final WebDrivenSubscription subscription = host.subscription();
                if (subscription != null) {
                    return subscription.getLoggableUrl(urlToLoad);
                }
            }
            return "undefined";
        }
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        return m_accountChooserAdapter != null ? m_accountChooserAdapter.accountChoicerView() : null;
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_with_acc_chooser;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        // A restored fragment keeps its saved flags even if accountChoicerMode would now give a
        // different result.
        if (savedInstanceState == null) {
            // init only on fresh start
            AccountChoicerMode mode = accountChoicerMode();
            m_accountChoicerViewVisible = mode == AccountChoicerMode.DROPDOWN;
            m_accountLabelVisible = mode == AccountChoicerMode.LABEL;
        }else {
            m_accountChoicerViewVisible = savedInstanceState.getBoolean(ACCOUNT_CHOICER_VIEW_VISIBLE_KEY);
            m_accountLabelVisible = savedInstanceState.getBoolean(ACCOUNT_LABEL_VISIBLE_KEY);

        }

        // The chooser is built and shown only when the container should be visible, so in other
        // cases the adapter stays null.
        if (accountChoicerContainerVisible()) {
            setAccountChooser(view);
            showAccountChooserInGUI(true);
        }

        return view;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle bundle) {
        // Saved so that after recreation the chooser comes back in the same mode that was chosen
        // at first start.
        bundle.putBoolean(ACCOUNT_CHOICER_VIEW_VISIBLE_KEY, m_accountChoicerViewVisible);
        bundle.putBoolean(ACCOUNT_LABEL_VISIBLE_KEY, m_accountLabelVisible);
        super.onSaveInstanceGuarded(bundle);
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Skipped when the chooser was never built.
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.onPause();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_accountChooserAdapter != null) {
            AccountChoicerView accountChoicerView = getAccountChoicerView();
            if (accountChoicerView != null){
                accountChoicerView.updateAdapter();
            }
        }
        // A snackbar helper is attached to the web app container on each resume.
        new SnackbarHelper().attach(this, contentView().findViewById(R.id.web_app_container));
    }

    public void setAccountChooser(View parentView) {
        // Built only once, and only after a web view exists. Otherwise nothing happens and
        // getAccountChoicerView keeps returning null.
        if (m_accountChooserAdapter == null && webView() != null) {
            m_accountChooserContainer = parentView.findViewById(R.id.account_selector_container);
            m_accountChooserAdapter = AccountChooser.create(getContext(), R.layout.account_selector_general, true, true, null, true);
            AccountChoicerView accountChoicer = m_accountChooserAdapter.accountChoicerView();
            if (accountChoicer != null) {
                // This uses the same 2L argument that currentAccount passes to getAllocations.
                accountChoicer.showAllocations(2L);
                accountChoicer.changeAccount(false);
                // Starts disabled, and m_enableAccountChoicer turns it on after the web app
                // reports ready.
                accountChoicer.setEnabled(false);
                accountChoicer.respectPrivacyMode(false);
                accountChoicer.setVisibility(m_accountChoicerViewVisible ?  View.VISIBLE : View.GONE );
                final View container = m_accountChooserAdapter.rootView();
                final TextView tv = BaseUIUtil.findTextView(container, R.id.watermark_text);
                BaseUIUtil.setVisibleOrGone(tv, showWaterMark());

                FormattedTextView label = container.findViewById(R.id.acc_label);
                // In label mode the text is the subscription's current account display name, or
                // empty when there is none.
                if(m_accountLabelVisible) {
                    BaseSubscription subscription = getSubscription();
                    if(subscription instanceof TaxOptimizerWebAppSubscription) {
                        Account account = ((TaxOptimizerWebAppSubscription)subscription).currentAccount();

                        label.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
                        label.setText(account != null ? account.displayName() : "");
                    }
                }
                BaseUIUtil.setVisibleOrGone(label, m_accountLabelVisible);

                // The outer chooser container is shown if either the dropdown or the label is
                // visible.
                BaseUIUtil.setVisibleOrGone(container.findViewById(R.id.account_chooser_container), m_accountChoicerViewVisible || m_accountLabelVisible);

                m_accountChooserAdapter.attachTo(m_accountChooserContainer);
            } else {
                logger().err(".setAccountChooser account chooser can't be initialized");
            }
        }
    }

    @Override
    public void showAccountChooserInGUI(boolean show) {
        if (activity() != null) {
            // The chooser is shown only when show is true and the container should be visible.
            // Passing false always hides it.
            BaseUIUtil.setVisibleOrGone(m_accountChooserContainer, show && accountChoicerContainerVisible());
        } else {
            logger().err(".showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
        }
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }
}
