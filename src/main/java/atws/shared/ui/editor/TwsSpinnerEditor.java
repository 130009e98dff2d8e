package atws.shared.ui.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

/**
 * A number field with a drop-down of values: the value can be typed or picked from the list the
 * adapter offers (opened with the arrow, scrolled to the current value). A typed text that is one of
 * the adapter's values selects it when committed (done key or focus lost); any other text is refused
 * unless custom values are enabled, which hands it to the non-adapter listener.
 */
public class TwsSpinnerEditor<A extends NumberAdapterBase> extends LinearLayout {

    /** Told when a value of the adapter is selected, by the user or from code. */
    public interface OnItemSelectedListener {
        void onItemSelected(TwsSpinnerEditor editor, int position);
    }

    /** Told of a committed text that is not one of the adapter's values. */
    public interface OnNonAdapterValueListener {
        void onNonAdapterValue(CharSequence value);
    }

    private final EditText m_text;
    private A m_adapter;
    private int m_position = -1;
    private boolean m_customEnabled;
    private OnItemSelectedListener m_itemSelectedListener;
    private OnNonAdapterValueListener m_nonAdapterValueListener;

    public TwsSpinnerEditor(Context context) {
        this(context, null);
    }

    public TwsSpinnerEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        m_text = new EditText(context);
        m_text.setSingleLine(true);
        m_text.setImeOptions(EditorInfo.IME_ACTION_DONE);
        m_text.setOnEditorActionListener((v, actionId, event) -> {
            commit();
            return false;
        });
        m_text.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                commit();
            }
        });
        addView(m_text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        ImageButton dropDown = new ImageButton(context);
        dropDown.setImageResource(android.R.drawable.arrow_down_float);
        dropDown.setContentDescription("Choose");
        dropDown.setOnClickListener(v -> showList());
        addView(dropDown, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(A adapter) {
        m_adapter = adapter;
        m_position = -1;
        m_text.setInputType(adapter.getInputType());
    }

    public void setCustomEnabled(boolean enabled) {
        m_customEnabled = enabled;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        m_itemSelectedListener = listener;
    }

    public void setOnNonAdapterValueListener(OnNonAdapterValueListener listener) {
        m_nonAdapterValueListener = listener;
    }

    /**
     * Shows the given value: selects it when the adapter has it, else just shows the text.
     */
    public void setSelection(String text) {
        int position = m_adapter != null && text != null ? m_adapter.positionOf(text) : -1;
        if (position >= 0) {
            select(position);
        } else {
            m_position = -1;
            m_text.setText(text);
        }
    }

    /**
     * The selected value of the adapter (e.g. an Integer quantity, a Double price), or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getSelection() {
        return m_adapter != null && m_position >= 0 ? (T) m_adapter.getItem(m_position) : null;
    }

    /**
     * Takes the typed text: selects the value it stands for, or hands it on as a custom value; any
     * other text is replaced by the selected value again.
     */
    public void commit() {
        if (m_adapter == null) {
            return;
        }
        CharSequence typed = m_text.getText();
        int position = m_adapter.positionOf(typed);
        if (position >= 0) {
            if (position != m_position || !typed.toString().contentEquals(m_adapter.getItemText(position))) {
                select(position);
            }
        } else if (m_customEnabled) {
            m_position = -1;
            if (m_nonAdapterValueListener != null) {
                m_nonAdapterValueListener.onNonAdapterValue(typed);
            }
        } else if (m_position >= 0) {
            m_text.setText(m_adapter.getItemText(m_position));
        }
    }

    private void select(int position) {
        m_position = position;
        m_text.setText(m_adapter.getItemText(position));
        if (m_itemSelectedListener != null) {
            m_itemSelectedListener.onItemSelected(this, position);
        }
    }

    private void showList() {
        if (m_adapter == null) {
            return;
        }
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAdapter(m_adapter);
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            select(position);
            popup.dismiss();
        });
        popup.show();
        if (popup.getListView() != null && m_position >= 0) {
            popup.getListView().setSelection(m_position);
        }
    }
}
