/*
 * Backs a list of choices in which each row is one platform simple_list_item_1 TextView whose text
 * the subclass picks from the list by index. The list is kept as given and is read for the count
 * and the items. The item ids are the positions.
 */
package app.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list of choices (instruments, scanner types), each row showing the label that the subclass reads from its item.
 */
public abstract class ChartAdapter extends BaseAdapter {

    /**
     * Kept as given, so later changes to the caller's list show up in getCount and getItem.
     */
    private final List m_list;
    private final Context m_context;

    public ChartAdapter(List list, Context context) {
        m_list = list;
        m_context = context;
    }

    public abstract String getLabel(List list, int i);

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int position) {
        return m_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The cast holds because every row comes from the same
        // TextView layout.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(m_context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(getLabel(m_list, position));
        return view;
    }
}
