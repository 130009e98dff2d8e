/*
 * Provides a debug screen that drives the CQE service layer by hand and writes each request and
 * result to an on-screen log. Button handlers wired in init call into the CqeManager and
 * CqeCacheManager singletons. Results come back through ResultCallback objects, which format their
 * fields into the log. While the fragment is resumed it is also the Logger of both singletons, so
 * their own messages land in the same text view, and it unregisters on pause. Log lines are added
 * through appendToLog, which posts to the UI thread, and the log text survives recreation through
 * the saved-instance bundle.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseClient;

import control.ConnectionController;

import cqe.CqeCacheManager;
import cqe.CqeManager;
import cqe.ConfigItem;
import cqe.ServiceDescriptor;

import text.Logger;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Logger2;
import utils.LogManager;
import utils.ResultCallback;

public class CQEFragment extends BaseFragment implements Logger {
    /**
     * Bundle key under which onSaveInstanceGuarded stores the whole log text and init reads it
     * back.
     */
    private static final String LOG_STORE_KEY = "cqe_log_key";
    /**
     * Shared formatter for the time prefix of each line; it is only used inside the lambda that
     * appendToLog posts to the UI thread.
     */
    private static final SimpleDateFormat m_TimeFormatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Set in onCreateViewGuarded before init runs; every log write reads and rewrites its full
     * text.
     */
    protected TextView m_logTextView;

    /**
     * Appends a line with no blank line above it.
     */
    private void appendToLog(String m) {
        appendToLog(m, false);
    }

    /**
     * Logger entry point used by the CQE singletons while this fragment is registered with them;
     * every other Logger method here ends up calling it.
     */
    @Override
    public void log(String msg) {
        appendToLog(msg);
    }

    /**
     * Rebuilds the text as old text, a newline, an optional second newline, the time, a space and
     * the message: old text "A", message "B" and addBreakLine true give "A\n\n12:00:01.005 B". The
     * time is read when the posted lambda runs, not when the message was passed in, and an empty
     * log still gets a leading newline.
     */
    private void appendToLog(final String m, final boolean addBreakLine) {
        runOnUiThread(() -> m_logTextView.setText(m_logTextView.getText() + "\n" + (!addBreakLine ? "" : "\n") + m_TimeFormatter.format(System.currentTimeMillis()) + " " + m));
    }

    /**
     * The throwable is dropped; only the message text is logged.
     */
    @Override
    public void err(String s, Throwable ex) {
        err(s);
    }

    /**
     * fileOnly is ignored, so such messages still appear on screen.
     */
    @Override
    public void log(String s, boolean fileOnly) {
        log(s);
    }

    @Override
    public void err(String s) {
        log(s);
    }

    /**
     * Logs only the exception message; a null message shows as the word null through string
     * concatenation.
     */
    @Override
    public void err(Exception e) {
        err(e.getMessage());
    }

    /**
     * Static bridge that lets inner and anonymous callbacks reach the given fragment's private
     * appendToLog.
     */
    public static void appendToLogFromCallback(CQEFragment cqeFragment, String err) {
        cqeFragment.appendToLog(err);
    }

    /**
     * Static bridge to the private outToLog for the same callbacks.
     */
    public static void logServiceDescriptor(CQEFragment cqeFragment, ServiceDescriptor descriptor) {
        cqeFragment.outToLog(descriptor);
    }

    /**
     * Callback used by requestService; on success it prints a separated header and then the link,
     * caption, message and flag fields of the returned ConfigItem.
     */
    public class CqeRequestCallback implements ResultCallback {

        @Override
        public void onError(String err) {
            appendToLogFromCallback(CQEFragment.this, err);
        }

        @Override
        public void onSuccess(Object data) {
            // The cast throws ClassCastException if the manager delivers anything other than a
            // ConfigItem.
            onRequestSuccess((ConfigItem) data);
        }

        public void onRequestSuccess(ConfigItem data) {
            appendToLogWithLineSeparator("Service request success:");
            appendToLogFromCallback(CQEFragment.this, "Link: " + data.getLink());
            appendToLogFromCallback(CQEFragment.this, "Link caption: " + data.getLinkCaption());
            appendToLogFromCallback(CQEFragment.this, "Message: " + data.getMessage());
            appendToLogFromCallback(CQEFragment.this, "No resolution: " + data.getNoResolution());
            appendToLogFromCallback(CQEFragment.this, "No explanation: " + data.getNoExplanation());
            appendToLogFromCallback(CQEFragment.this, "Don't retry: " + data.isDontRetry());
        }
    }

    /**
     * Appends with a blank line above, used to start a new block such as a response header.
     */
    public void appendToLogWithLineSeparator(String m) {
        appendToLog(m, true);
    }

    /**
     * Prints one descriptor as an indented block, starting with a blank line. When
     * Logger2.isNullOrEmpty rejects the required-params set, a single no-params line replaces the
     * list.
     */
    private void outToLog(ServiceDescriptor sd) {
        appendToLogWithLineSeparator("\tService id: " + sd.getName());
        appendToLog("\tFriendly name: " + sd.getFriendlyName());
        appendToLog("\tDescription: " + sd.getDescription());
        appendToLog("\tEnd point: " + sd.getEndpoint());

        Set<String> requiredParams = sd.getRequiredParams();
        if (!Logger2.isNullOrEmpty(requiredParams)) {
            appendToLog("\tRequired params");
            for (String param : requiredParams) {
                appendToLog("\t\t" + param);
            }
        } else {
            appendToLog("\tNo required params");
        }
    }

    /**
     * Asks CqeManager for all services. On success each descriptor in the returned set is printed
     * in that set's iteration order; on error the message is logged as is.
     */
    private void requestServiceList() {
        appendToLogWithLineSeparator("Requesting for service list...");

        CqeManager.getInstance().requestServicesWith(new ResultCallback() {
            @Override
            public void onError(String err) {
                appendToLogFromCallback(CQEFragment.this, err);
            }

            @Override
            public void onSuccess(Object data) {
                // Unchecked cast; the data must be a Set of ServiceDescriptor or the loop in
                // handleServices fails.
                handleServices((Set<ServiceDescriptor>) data);
            }

            public void handleServices(Set<ServiceDescriptor> data) {
                appendToLogWithLineSeparator("List of received services");

                for (ServiceDescriptor sd : data) {
                    logServiceDescriptor(CQEFragment.this, sd);
                }
            }
        });
    }

    /**
     * Looks up one descriptor through CqeManager.requestService; the id is captured so that the
     * success header can name it.
     */
    private void resolveServiceDescriptorById(final String id) {
        appendToLog("Resolving for descriptor by id: " + id + " starting...");
        CqeManager.getInstance().requestService(id, new ResultCallback() {
            @Override
            public void onError(String err) {
                appendToLogFromCallback(CQEFragment.this, err);
            }

            @Override
            public void onSuccess(Object data) {
                handleDescriptor((ServiceDescriptor) data);
            }

            public void handleDescriptor(ServiceDescriptor sd) {
                appendToLogWithLineSeparator("Descriptor for id: " + id + " found");
                logServiceDescriptor(CQEFragment.this, sd);
            }
        }, true);
    }

    /**
     * Clears pending requests on CqeManager before emptying CqeCacheManager, then notes it in the
     * log.
     */
    public void clearServicesCache() {
        CqeManager.getInstance().clearPending();
        CqeCacheManager.getInstance().clear();
        appendToLog("Services list cleared");
    }

    /**
     * Returns the no-subscription marker, so the base fragment manages no data subscription for
     * this screen.
     */
    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public void debug(String s) {
        log(s);
    }

    @Override
    public boolean extLogEnabled() {
        return true;
    }

    @Override
    public String getErrorDetails(Throwable throwable) {
        return LogManager.formatThrowable(throwable);
    }

    /**
     * Wires each test button to its action. It must run after m_logTextView is set, because the
     * saved log text is restored into that view at the end.
     */
    public void init(View root, Bundle savedInstanceState) {
        Button clearCacheBtn = root.findViewById(R.id.clearCache);
        clearCacheBtn.setOnClickListener(view -> clearServicesCache());

        Button resolveServiceDescriptorById = root.findViewById(R.id.resolveServiceDescriptorById);
        // The id is fixed, so this button resolves only the deposit_holds descriptor.
        resolveServiceDescriptorById.setOnClickListener(view -> resolveServiceDescriptorById("deposit_holds"));

        Button requestServicesList = root.findViewById(R.id.requestServicesList);
        requestServicesList.setOnClickListener(view -> requestServiceList());

        Button requestDepositHoldsList = root.findViewById(R.id.requestServiceDepositHolds);
        requestDepositHoldsList.setOnClickListener(view -> {
            // Logs the current SSO listener count, then sends deposit_holds with the current
            // account id as account_id; the click throws NullPointerException if there is no
            // current account.
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
            final String serviceId = "deposit_holds";
            appendToLogWithLineSeparator(serviceId + " service requesting...");
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("account_id", ConnectionController.getInstance().getCurrentAccount().getAccountId());
            requestService(serviceId, requestParams);
        });

        Button requestOrderSubmitIssue = root.findViewById(R.id.requestServiceOrderIssues);
        requestOrderSubmitIssue.setOnClickListener(view -> {
            // Same sequence as the deposit_holds button, for order_submit_issue.
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
            final String serviceId = "order_submit_issue";
            appendToLogWithLineSeparator(serviceId + " service requesting...");
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("account_id", ConnectionController.getInstance().getCurrentAccount().getAccountId());
            requestService(serviceId, requestParams);
        });

        // Same service as above, but requested without the account id
        Button imperfectOrderIssueRequest = root.findViewById(R.id.imperfect_order_issue_request);
        imperfectOrderIssueRequest.setOnClickListener(view -> {
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
            final String serviceId = "order_submit_issue";
            appendToLogWithLineSeparator(serviceId + " service requesting...");
            requestService(serviceId, new HashMap<String, String>());
        });

        Button pendingPortalTasks = root.findViewById(R.id.pending_portal_tasks);
        pendingPortalTasks.setOnClickListener(view -> {
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
            final String serviceId = "pending_portal_tasks";
            appendToLogWithLineSeparator(serviceId + " service requesting...");
            // Sent with an empty parameter map.
            requestService(serviceId, new HashMap<String, String>());
        });

        Button clearLog = root.findViewById(R.id.clearLog);
        clearLog.setOnClickListener(view -> m_logTextView.setText(""));

        final Button openCqeLink = root.findViewById(R.id.openCQELink);
        openCqeLink.setOnClickListener(view -> {
            // Logs the SSO listener count for the CQE type, then starts an SSO login in the
            // button's context for a fixed address.
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE));
            BaseClient.getInstance().launchSsoLogin(openCqeLink.getContext(), "https://www.habr.com/");
        });

        // Restores the log saved by onSaveInstanceGuarded when the fragment is recreated.
        if (savedInstanceState != null) {
            m_logTextView.setText(savedInstanceState.getString(LOG_STORE_KEY));
        }
    }

    public int layout() {
        return R.layout.cqe_test;
    }

    @Override
    public boolean logAll() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(layout(), container, false);
        m_logTextView = root.findViewById(R.id.log);
        Button clearLogBtn = root.findViewById(R.id.clearLog);
        clearLogBtn.setOnClickListener(view -> m_logTextView.setText(""));
        init(root, savedInstanceState);
        return root;
    }

    @Override
    public void onPauseGuarded() {
        // Unregisters the fragment from both singletons before the base pause handling, so their
        // messages stop reaching this view.
        CqeManager.getInstance().setCustomLogger(null);
        CqeCacheManager.getInstance().setLogger(null);

        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // Registers after the base resume handling; paired with onPauseGuarded, this keeps the
        // fragment the logger only while it is resumed.
        CqeManager.getInstance().setCustomLogger(this);
        CqeCacheManager.getInstance().setLogger(this);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saves the full log text so that init can put it back after recreation.
        outState.putString(LOG_STORE_KEY, m_logTextView.getText().toString());
    }

    /**
     * Sends a service request with the fragment's context and a new CqeRequestCallback; the two
     * nulls are passed to CqeManager.request unchanged.
     */
    public void requestService(String serviceId, Map<String, String> requestParams) {
        CqeManager.getInstance().request(getContext(), serviceId, requestParams, null, null, new CqeRequestCallback());
    }

    @Override
    public String toString() {
        return "CQE";
    }

    @Override
    public void warning(String msg) {
        log(msg);
    }
}
