/*
 * Shows FYI notifications as a table list and decides which notification, if any, should open
 * expanded. A log id from the arguments or from a later update becomes a pending id, and an
 * arguments flag asks the adapter to expand the latest unread entry. Both are handed to the list
 * logic on resume or on an update and then reset, so each acts once. onCreateViewGuarded inflates
 * the view, onViewCreatedGuarded builds the list, viewport helper, subscription and list logic,
 * and onResumeGuarded uses all of them, so it relies on that order.
 */
package atws.activity.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.fyi.FyiScreen;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.util.ResultCallback;
import atws.shared.util.ViewportState;
import atws.ui.table.TableListFragment;

import text.StringUtils;

import utils.Logger2;

public abstract class BaseFyiFragment<T extends FyiSubscription> extends TableListFragment<T> implements FyiScreen {
    private ScrollControlListView m_listView;
    private ViewportState m_viewPortRestoreLogic;
    // log id of the FYI to preload in the expanded state when FYI screen opened
    private String m_fyiLogIdToOpen;
    // whether most recent FYI should be expanded or not
    private boolean m_expandLatestUnreadFyi;

    /**
     * Subclasses supply the list logic; it is built in onViewCreatedGuarded, and adapter() reads
     * its adapter, so it is null before that.
     */
    abstract public BaseFyiListLogic createListLogic();

    private BaseFyiListLogic m_logic;
    private View m_contentView;

    /**
     * The cast holds because the fragment's type parameter is bounded by FyiSubscription.
     */
    @Override public FyiSubscription subscription() { return (FyiSubscription)getSubscription(); }

    @Override
    public ModelTableAdapter adapter() {
        return m_logic.getAdapter();
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public View contentView() { return m_contentView; }

    @Override
    public String fyiIdToExpand() {
        return m_fyiLogIdToOpen;
    }

    @Override
    public int listId() {
        return R.id.fyi_list_view;
    }

    @Override
    public ScrollControlListView listView() {
        return m_listView;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // On a repeated view creation the old table binding is released first, because the
        // previous list view is about to be replaced.
        if (m_listView != null) {
            unbindTable();
        }

        m_contentView = inflater.inflate(R.layout.fyi_list, container, false);

        // The saved flag is true only after onSaveInstanceGuarded has run, so the requested FYI
        // and the expand flag are read on the first creation and not applied again after
        // recreation.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("clear_input_intent", false)) {
            extractRequestedFyiId(getArguments());
            m_expandLatestUnreadFyi = getArguments().getBoolean("atws.fyi.expand_latest_unread", false);
        }

        return m_contentView;
    }

    @Override
    public void onResumeGuarded() {
        // Pushed to the adapter on every resume; once clearInitialVariables runs below, later
        // resumes pass false.
        m_logic.getAdapter().setExpandLatestUnread(m_expandLatestUnreadFyi);
        super.onResumeGuarded();
        m_logic.getAdapter().onFragmentResume();

        // Posted so that restoring the viewport from the arguments runs on a later pass of the UI
        // thread, after this resume returns.
        m_listView.post(() -> {
            m_viewPortRestoreLogic.restoreViewport(getArguments());
        });

        if (m_logic != null) {
            m_logic.expandPendingFyi();
        }

        // Clears the pending id and the flag so that a later resume does not expand the same FYI
        // again.
        clearInitialVariables();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // Saved both to the state bundle, which onViewCreatedGuarded reads back, and to the
        // activity's intent.
        super.onSaveInstanceGuarded(outState);
        if (m_viewPortRestoreLogic != null) {
            // save viewport position
            m_viewPortRestoreLogic.saveViewport(outState);
            m_viewPortRestoreLogic.saveViewportToIntent(getActivity().getIntent());
        }
        // arguments are already consumed, don't read them again after recreation
        outState.putBoolean("clear_input_intent", true);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // The table's list must be a ScrollControlListView, or this cast throws.
        m_listView = (ScrollControlListView)getList();
        m_viewPortRestoreLogic = new ViewportState(m_listView);
        // On a fresh start the saved state is null.
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);
        getOrCreateSubscription();
        // Built last, after the viewport helper and the subscription exist.
        m_logic = createListLogic();
    }

    @Override
    public void startFullAuthenticationIfNeeded(ResultCallback callback) {
        RoRwSwitchLogic2.startActivityFromActivity(getActivity(), callback);
    }

    @Override
    public void updateArrived(final Bundle data) {
        // The Runnable runs at once on the calling thread, so its body acts as if it were written
        // inline.
        new Runnable() {
            @Override
            public void run() {
                // A new bundle replaces any pending log id, and a bundle without one clears it to
                // null.
                extractRequestedFyiId(data);
                if (m_logic != null) {
                    m_logic.expandPendingFyi();
                }
                clearInitialVariables();
            }
        }.run();
    }

    private void extractRequestedFyiId(@Nullable Bundle data) {
        // Null data or a missing key leaves no pending id.
        m_fyiLogIdToOpen = data != null ? data.getString("atws.fyi.log_id") : null;
        if (StringUtils.isNotEmpty(m_fyiLogIdToOpen)) {
            Logger2.log("FyiActivity: requested to load FYI #" + m_fyiLogIdToOpen, true);
        }
    }

    /**
     * Resets both one-shot inputs that come from the arguments or from updates.
     */
    private void clearInitialVariables() {
        m_fyiLogIdToOpen = null;
        m_expandLatestUnreadFyi = false;
    }
}
