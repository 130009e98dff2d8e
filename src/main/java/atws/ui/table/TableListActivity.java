/*
 * Base activity for screens whose table sits in either a ListView or a RecyclerView, found by the
 * subclass's listId(). The lookup runs lazily and caches whichever type was found. bindTable gives
 * the subclass's adapter to that view and reloads it, and unbindTable pauses the adapter's
 * updates.
 */
package atws.ui.table;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.SectionFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.TableController;

public abstract class TableListActivity<T extends BaseSubscription, U extends SectionFragment> extends BaseSingleFragmentActivity<U> {

    private ListView m_list = null;
    private RecyclerView m_recyclerView = null;

    public void bindTable() {
        // Reads the cached fields directly without triggering the lookup, so nothing is bound
        // unless initList has already run through onResumeGuarded or a getter.
        if (m_list != null) {
            bindTable(m_list, adapter());
        } else if (m_recyclerView != null) {
            bindTable(m_recyclerView, adapter());
        }
    }

    public void unbindTable() {
        unbindTable(adapter());
    }

    public void unbindTable(TableController mAdapter) {
        mAdapter.pauseUpdates();
    }

    public void bindTable(ListView list, TableController adapter) {
        // The adapter must be a BaseTableAdapter here, and a FixedColumnTableModelAdapter for the
        // RecyclerView overload, or the cast throws.
        list.setAdapter((BaseTableAdapter) adapter);
        adapter.reload();
    }

    public void bindTable(RecyclerView list, TableController adapter) {
        list.setAdapter((FixedColumnTableModelAdapter) adapter);
        adapter.reload();
    }

    private void initList() {
        View view = findViewById(listId());
        // If the view is missing or is neither type, both fields stay null and the next getter or
        // resume retries the lookup.
        if (view instanceof ListView) {
            m_list = (ListView) view;
        } else if (view instanceof RecyclerView) {
            m_recyclerView = (RecyclerView) view;
        }
    }

    abstract public int listId();

    abstract public TableController adapter();

    public ListView getList() {
        if (m_list == null && m_recyclerView == null) {
            initList();
        }
        return m_list;
    }

    public RecyclerView getRecyclerView() {

        if (m_list == null && m_recyclerView == null) {
            initList();
        }

        return m_recyclerView;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_list == null && m_recyclerView == null) {
            initList();
        }
    }
}
