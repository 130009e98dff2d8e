package app.alrafen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import allocation.AllocationStateStore;

import app.fenvenia.AbstractAlraFenSubscription;

import atws.app.R;
import atws.shared.activity.alrafen.AlraFenModel;
import atws.shared.orderstrades.OrdersTradesIntentBuilder;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.ui.table.ExpanderRow;
import atws.shared.ui.table.TableController;
import atws.shared.ui.table.TableDataModel;

import combo.model.ComboModel;

import model2.ColumnModelBase;

import screens.BookTraderListener;

import text.StringUtils;

/**
 * The view side of the book trader screen (the activity, or the contract details section): the price levels of the
 * subscription's book model in a list under the contract panel, one row a level (bid size, price, ask size). The
 * model reaches the list while the table is bound; a detached screen releases it.
 */
public class AlraFenLogic2 {
    private final OrderScreenHost m_host;
    private final AbstractAlraFenSubscription m_subscription;
    private final LayoutInflater m_inflater;
    private ListView m_list;
    private BookTable m_table;

    public AlraFenLogic2(OrderScreenHost host, View root, LayoutInflater inflater, AbstractAlraFenSubscription subscription) {
        m_host = host;
        m_inflater = inflater;
        m_subscription = subscription;
        View panel = root.findViewById(R.id.contract_panel);
        if (panel != null && panel.getParent() instanceof LinearLayout) {
            LinearLayout parent = (LinearLayout) panel.getParent();
            m_list = new ListView(root.getContext());
            parent.addView(m_list, parent.indexOfChild(panel) + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    /** The book model's changes reach the list from now on. */
    public void bindTable() {
        if (m_list == null) {
            return;
        }
        AlraFenModel model = m_subscription.getTableModel();
        m_table = new BookTable(model);
        m_list.setAdapter(m_table.m_adapter);
        model.setListener(m_table);
        m_table.resumeUpdates();
    }

    public void unbindTable() {
        AlraFenModel model = m_subscription.getTableModel();
        if (m_table != null && model.getListener() == m_table) {
            model.setListener(null);
        }
        m_table = null;
    }

    /** The live orders of this contract. */
    public void openJaltaVio() {
        Activity activity = m_host.getActivity();
        if (activity == null || m_host.getIntent() == null) {
            return;
        }
        activity.startActivity(new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
                .setConidExchange(m_host.getIntent().getStringExtra("atws.activity.conidExchange"))
                .setSymbol(m_host.getIntent().getStringExtra("atws.activity.symbol")).toIntent(activity));
    }

    public void recenterTable(int row) {
        recenter(row);
    }

    /** Scrolls the list so that the row stands in its middle. */
    public void recenter(int row) {
        if (m_list != null && row >= 0) {
            m_list.post(() -> {
                View first = m_list.getChildAt(0);
                int rowHeight = first != null ? first.getHeight() : 0;
                m_list.setSelectionFromTop(row, Math.max(0, (m_list.getHeight() - rowHeight) / 2));
            });
        }
    }

    /** The screen is shown again: the table is bound anew. */
    public void attach() {
        bindTable();
    }

    /** The screen went away: the model no longer reaches its views. */
    public void release() {
        unbindTable();
        if (m_list != null) {
            m_list.setAdapter(null);
        }
    }

    /** A price level as a row's text: bid size, price, ask size. */
    static String rowText(Object item) {
        Object row = item instanceof ComboModel ? ((ComboModel) item).getRow() : item;
        if (!(row instanceof AllocationStateStore)) {
            return String.valueOf(row);
        }
        AllocationStateStore level = (AllocationStateStore) row;
        return StringUtils.orEmpty(level.getBidSize()) + "  " + StringUtils.orEmpty(level.getStrike()) + "  " + StringUtils.orEmpty(level.getAskSize());
    }

    /** The list side of the book model. */
    private class BookTable implements TableController, BookTraderListener {
        private final AlraFenModel m_model;
        private final ArrayAdapter<Object> m_adapter;

        BookTable(AlraFenModel model) {
            m_model = model;
            m_adapter = new ArrayAdapter<Object>(m_list.getContext(), android.R.layout.simple_list_item_1) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView != null ? convertView : m_inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    ((TextView) view).setText(rowText(getItem(position)));
                    return view;
                }
            };
        }

        @Override
        public void onIndicesChanged(int[] indices) {
            notifyChange();
        }

        @Override
        public void redrawRows(int[] indices) {
            notifyChange();
        }

        @Override
        public boolean isColumnVisible(int position) {
            return true;
        }

        @Override
        public TableDataModel getModel() {
            return m_model;
        }

        @Override
        public void showDetail(ColumnModelBase item) {
        }

        @Override
        public void setSort(ExpanderRow exp) {
        }

        @Override
        public void animateRefresh(boolean onlyToInvisible, int idx2, Runnable r) {
            if (r != null) {
                r.run();
            }
            resumeUpdates();
        }

        @Override
        public void redraw() {
            notifyChange();
        }

        @Override
        public void showMessage(String s, int duration) {
        }

        @Override
        public void clearSelection() {
            m_list.clearChoices();
        }

        @Override
        public void select(int idx) {
            m_list.setSelection(idx);
        }

        @Override
        public void redrawRow(int idx) {
            resumeUpdates();
        }

        @Override
        public void reload() {
            resumeUpdates();
        }

        @Override
        public boolean expandRowAt(int idx) {
            return false;
        }

        @Override
        public void notifyChange() {
            m_list.post(m_adapter::notifyDataSetChanged);
        }

        @Override
        public void notifyDataSetChanged() {
            notifyChange();
        }

        @Override
        public void pauseUpdates() {
        }

        /** The rows again from the model (the list's own copy, changed on the UI thread only). */
        @Override
        public void resumeUpdates() {
            m_list.post(() -> {
                if (m_table == this) {
                    m_adapter.clear();
                    m_adapter.addAll(m_model.getItems());
                }
            });
        }

        @Override
        public Activity activity() {
            return m_host.getActivity();
        }
    }
}
