package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The values a TwsSpinnerEditor offers: each position has a value (getItem) and its text; typed
 * text is mapped back to a position.
 */
public abstract class NumberAdapterBase extends BaseAdapter {

    private final LayoutInflater m_inflater;
    private final int m_itemLayoutId;

    public NumberAdapterBase(Context context, int itemLayoutId) {
        m_inflater = LayoutInflater.from(context);
        m_itemLayoutId = itemLayoutId;
    }

    /**
     * The position of the value the text stands for, or -1 when there is none.
     */
    public abstract int positionOf(CharSequence input);

    public abstract CharSequence getItemText(int position);

    /**
     * The keyboard for typing a value.
     */
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : m_inflater.inflate(m_itemLayoutId, parent, false);
        TextView text = view instanceof TextView ? (TextView) view : view.findViewById(android.R.id.text1);
        if (text != null) {
            text.setText(getItemText(position));
        }
        return view;
    }
}
