/*
 * Bottom sheet that shows how a P&L field value is computed for a contract and, optionally, an
 * account. The arguments from newInstance seed a lazily built PnlComputationSubscription, and
 * FragmentLogic ties that subscription to the fragment's lifecycle. The subscription calls back
 * with loading, display or failure; both result callbacks move to the UI thread and do nothing
 * when no safe activity is available. Results fill a RecyclerView of items, while a failure shows
 * a toast and dismisses the sheet.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.FragmentLogic;
import atws.activity.base.SectionFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;

import java.util.List;

import app.contracts.PnlComputationResult;

import utils.Logger2;
import utils.SnackbarHelper;

public class PnLComputationBottomSheetFragment extends TwsBottomSheetDialogFragment implements atws.activity.base.ActivityHost {

    private static final String BUNDLE_FIELD_ID = "BUNDLE_FIELD_ID";
    private static final String BUNDLE_CONID_EXCH = "BUNDLE_CONID_EXCH";
    private static final String BUNDLE_ACCOUNT = "BUNDLE_ACCOUNT";

    /**
     * Key built from the class name alone, with no instance id.
     */
    private final BaseSubscription.SubscriptionKey m_subscriptionKey;

    private PnlComputationSubscription m_subscription;

    private FragmentLogic m_logic;

    private View m_content;

    /**
     * Data loading indicator.
     */
    private View m_loading;
    private View m_debugPnlContainer;

    private ContractDetailsAdapter m_pnlComputationAdapter;

    public PnLComputationBottomSheetFragment() {
        m_subscriptionKey = new BaseSubscription.SubscriptionKey(PnLComputationBottomSheetFragment.class.getName());
    }

    @Override
    public PnlComputationSubscription getSubscription() {
        // Built on first call from the arguments, where an account left out by newInstance reads
        // back as null. A subscription set earlier through subscription() is used instead.
        if (m_subscription == null) {
            Bundle args = getArguments();
            String fieldId = args.getString(BUNDLE_FIELD_ID);
            String conidEx = args.getString(BUNDLE_CONID_EXCH);
            String account = args.getString(BUNDLE_ACCOUNT);
            m_subscription = new PnlComputationSubscription(m_subscriptionKey, fieldId, conidEx, account);
        }
        return m_subscription;
    }

    public static PnLComputationBottomSheetFragment newInstance(String fieldId, String conidEx, String account) {
        PnLComputationBottomSheetFragment f = new PnLComputationBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_FIELD_ID, fieldId);
        args.putString(BUNDLE_CONID_EXCH, conidEx);
        // A null account is left out of the bundle rather than stored.
        if (account != null) {
            args.putString(BUNDLE_ACCOUNT, account);
        }
        f.setArguments(args);
        return f;
    }

    public void displayPnlComputation(List<PnlComputationResult.Item> list) {
        Activity c = getActivityIfSafe();
        if (c != null) {
            c.runOnUiThread(() -> {
                // Relies on the container and adapter set in onViewCreated.
                m_debugPnlContainer.setVisibility(View.VISIBLE);
                m_pnlComputationAdapter.setItems(list);
            });
        }
    }

    @Override
    public View findViewById(int id) {
        // m_content is cleared in onDestroyView, so lookups after that log a trace and return
        // null.
        if (m_content == null) {
            Logger2.warning("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
            return null;
        }
        return m_content.findViewById(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Activity getActivityIfSafe() {
        // m_logic is created in onCreate; this method and the lifecycle hooks below depend on it.
        return m_logic.getSafeFragmentActivity();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    public void loading(final boolean b) {
        BaseUIUtil.setVisibleOrGone(m_loading, b);
    }


    /**
     * Returns only the field, with no lazy creation, so it is null until getSubscription or
     * subscription() sets it.
     */
    public BaseSubscription locateSubscription() {
        return m_subscription;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_logic = new FragmentLogic(this);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.pnl_computation_bottom_sheet, container, false);
        return m_content;
    }

    @Override
    public void onDestroyView() {
        // The view reference is cleared first, then the base teardown runs, then the subscription
        // is detached from the fragment.
        m_content = null;
        super.onDestroyView();
        m_logic.detachSubscriptionFromFragment();
    }


    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();

        // FragmentLogic hooks are mapped as follows: onPause saves state, onResume resumes,
        // onSaveInstanceState pauses and onStop destroys.
        m_logic.onSaveState();
    }

    /** The sheet keeps nothing in storage. */
    @Override
    public void storagePermissionsChanged(boolean permissionsAreGranted) {
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        m_logic.onFragmentResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_logic.onFragmentPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.onFragmentDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_loading = view.findViewById(R.id.loading);

        m_debugPnlContainer = view.findViewById(R.id.pnl_computation_container);
        RecyclerView recyclerView = view.findViewById(R.id.field_additional_info);
        // The adapter is kept for later item updates, rows get vertical dividers, and the
        // learn-more view opens the P&L FAQ.
        recyclerView.setAdapter(m_pnlComputationAdapter = new ContractDetailsAdapter(view.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        FaqUtils.setFaqClickListenerWithIcon(
                view.findViewById(R.id.learn_more),
                "mobile_pnl",
                R.string.PNL_FAQ_WEB_VIEW_CAPTION);
        // Uses m_content, set in onCreateViewGuarded, as the snackbar anchor.
        new SnackbarHelper().attach(this, m_content);
    }

    public void pnlComputationDisplayFailed(String message) {
        Activity c = getActivityIfSafe();
        if (c != null) {
            c.runOnUiThread(() -> {
                // The toast and the dismiss run together on the UI thread, so the sheet closes
                // after any failure it is told about.
                Toast.makeText(c, message, Toast.LENGTH_LONG).show();
                dismiss();
            });
        }
    }

    public void subscription(PnlComputationSubscription subscription) {
        m_subscription = subscription;
    }

    public BaseSubscription.SubscriptionKey subscriptionKey() {
        return m_subscriptionKey;
    }
}
