/*
 * Shows push messages in a list backed by the PushTableModel of this fragment's PushSubscription,
 * and keeps the expanded row across recreation. onCreateViewGuarded inflates the layout and reads
 * whether the latest unread message should be expanded. onViewCreatedGuarded attaches a
 * PushTableAdapter to the list and restores the scroll viewport. It then either queues a task that
 * re-expands the saved message or marks a pending selection on the model. bindTable posts the
 * queued task once the table is bound, and onSaveInstanceGuarded writes the viewport and the
 * expanded message back into the state bundle.
 */
package atws.activity.ibpush;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.push2.PushTableAdapter;
import app.push2.PushTableModel;
import app.push2.PushTableRow;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.ObjectFilter;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.ui.table.TableController;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ViewportState;
import atws.ui.table.TableListFragment;

import push.PushSubscription;

import java.io.Serializable;

import model2.ColumnModelBase;

import org.json.JSONException;

import utils.Logger2;

public class TwsPushFragment extends TableListFragment<PushSubscription> {

    private View m_contentView;
    private ScrollControlListView m_listView;
    private PushTableAdapter m_adapter;
    private ViewportState m_viewPortRestoreLogic;

    /**
     * Built in onViewCreatedGuarded; bindTable posts it once and then clears it, so a later bind
     * does not run it again.
     */
    private Runnable m_postBindTask;
    /**
     * Comes from the fragment arguments and is only used when no expanded message was saved.
     */
    private boolean m_expandLatestUnreadMessage;

    /**
     * Bundle key for the expanded row's message; written in onSaveInstanceGuarded and read back in
     * onViewCreatedGuarded.
     */
    public static final String TWS_PUSH_FRAGMENT_LAST_EXPANDED = "tws.push.fragment.last_expanded";

    private AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> p, View v, int position, long id) {
            // The row is looked up by click position in the adapter's rows; a null row, or one
            // whose getSize() is true, is logged and ignored, and any other row is expanded
            // through showRow.
            PushTableRow rowClicked = (PushTableRow) getAdapter(TwsPushFragment.this).getRows().get(position);
            if (rowClicked == null || rowClicked.getSize()) {
                Logger2.err("TwsPushFragment: unknown row type" + rowClicked);
                return;
            }
            getAdapter(TwsPushFragment.this).showRow(position);
        }
    };

    @Override
    public int listId() {
        return R.id.tws_push_list_view;
    }

    @Override
    public PushSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        return new PushSubscription(subscriptionKey);
    }

    @Override
    public TableController adapter() {
        return m_adapter;
    }

    @Override
    public void bindTable() {
        super.bindTable();
        if (m_postBindTask != null) {
            // Posting to the list defers the restore until the bind has returned, so findPosition
            // searches rows that are already bound.
            m_listView.post(m_postBindTask);
            m_postBindTask = null;
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        Logger2.debug("TwsPushFragment:onCreateGuarded");
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A list from an earlier view means the view is being recreated, so the old table binding
        // is released before a new layout replaces it.
        if (m_listView != null) {
            unbindTable();
        }
        m_contentView = inflater.inflate(R.layout.tws_push_list, container, false);
        Bundle args = getArguments();
        // Missing arguments and a missing key both give false.
        m_expandLatestUnreadMessage = args != null && args.getBoolean("atws.ib_push.expand_latest_unread", false);
        return m_contentView;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle args) {
        super.onSaveInstanceGuarded(args);
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewport(args);
            // The viewport is stored in the bundle and also in the hosting activity's intent.
            m_viewPortRestoreLogic.saveViewportToIntent(getActivity().getIntent());
        }
        PushTableRow lastExpanded = null;
        if (m_adapter != null) {
            ColumnModelBase selectedRow = m_adapter.getCurrentState();
            // Only a current state that reports getFilter() as true counts as expanded, and only
            // its message is saved, not the row itself.
            if (selectedRow != null && selectedRow.getFilter()) {
                lastExpanded = (PushTableRow) selectedRow;
            }
        }
        if (lastExpanded != null) {
            args.putSerializable(TWS_PUSH_FRAGMENT_LAST_EXPANDED, lastExpanded.getMessage());
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_listView = (ScrollControlListView) getList();
        m_viewPortRestoreLogic = new ViewportState(m_listView);
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);

        // The adapter wraps the model held by the subscription, which getOrCreateSubscription
        // reuses or creates.
        PushTableModel model = getOrCreateSubscription().getTableModel();
        m_adapter = new PushTableAdapter(getActivity(), model);


        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(m_listItemClick);
        BaseUIUtil.attachEmptyView(m_contentView, m_listView, m_adapter);

        // With no saved state, or no saved message, no restore task is queued.
        Serializable lastExpanded = savedInstanceState != null ? savedInstanceState.getSerializable(TWS_PUSH_FRAGMENT_LAST_EXPANDED) : null;
        if (lastExpanded != null) {
            m_postBindTask = new Runnable() {
                @Override
                public void run() {
                    // The position is found by comparing each row's message to the saved one with
                    // equals; a negative result means the message is no longer present, and
                    // nothing is expanded or selected.
                    int position = getAdapter(TwsPushFragment.this).findPosition(new ObjectFilter() {

                        boolean matchesLastExpanded(PushTableRow subscription) {
                            return subscription.getMessage().equals(lastExpanded);
                        }

                        @Override
                        public boolean accept(Object rowObj) {
                            PushTableRow row = (PushTableRow) rowObj;
                            return matchesLastExpanded(row);
                        }
                    });
                    if (position >= 0) {
                        getAdapter(TwsPushFragment.this).showRow(position);
                        getListView(TwsPushFragment.this).setSelectedPosition(position);
                    }
                }
            };
        } else if (m_expandLatestUnreadMessage) {
            // Only reached when nothing was saved, so a restored expansion takes precedence over
            // the expand-latest-unread request.
            model.setPendingSelect(true);
        }
    }

    /**
     * Static accessors let the anonymous listener and restore task reach the current adapter and
     * list.
     */
    public static PushTableAdapter getAdapter(TwsPushFragment fragment) {
        return fragment.m_adapter;
    }

    public static ScrollControlListView getListView(TwsPushFragment fragment) {
        return fragment.m_listView;
    }

}
