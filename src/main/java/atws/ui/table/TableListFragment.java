/*
 * Fragment counterpart of the table-list base: it finds the table view by listId() and caches it
 * as a ListView or a RecyclerView. It binds the subclass's adapter to that view with a reload and
 * pauses the adapter on unbind. Unlike the activity version, bindTable goes through the getters,
 * so it triggers the lookup itself and tries the ListView first.
 */
package atws.ui.table;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.TableController;

/**
 * Base class for fragments based on ListView or RecyclerView, allows to hide complexity of dispatching of different table models.
 */
public abstract class TableListFragment<T extends BaseSubscription> extends BaseFragment<T> {

    private ListView m_list = null;
    private RecyclerView m_recyclerView = null;

    public void bindTable() {
        ListView m_listView = getList();
        if (m_listView != null) {
            bindTable(m_listView, adapter());
        }else {
            RecyclerView recyclerView = getRecyclerView();
            if(recyclerView != null) {
                bindTable(recyclerView, adapter());
            }
        }
    }

    public void unbindTable() {
        // Only the ListView reference is cleared; getList looks it up again only if no
        // RecyclerView is cached.
        m_list = null;
        unbindTable(adapter());
    }

    public void unbindTable(TableController mAdapter) {
        mAdapter.pauseUpdates();
    }

    public void bindTable(ListView list, TableController adapter) {
        list.setAdapter((BaseTableAdapter) adapter);
        adapter.reload();
    }

    public void bindTable(RecyclerView list, TableController adapter) {
        list.setAdapter((FixedColumnTableModelAdapter) adapter);
        adapter.reload();
    }

    public abstract TableController adapter();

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

    /**
     * Returns the view found, which may be null or of neither type. In that case no field is set,
     * and later getter calls retry.
     */
    public View initList() {
        View view = findViewById(listId());
        if (view instanceof ListView) {
            m_list = (ListView) view;
        }else if(view instanceof RecyclerView) {
            m_recyclerView = (RecyclerView) view;
        }

        return view;
    }

    public abstract int listId();

    /**
     * Remove all field links to Views.
     */
    @Override
    public void onDestroyViewGuarded() {
        // Clearing both fields makes the next lookup, after the view is recreated, find the new
        // views rather than the destroyed ones.
        m_list = null;
        m_recyclerView = null;
        super.onDestroyViewGuarded();
    }
}
