package atws.shared.ui.component;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A value typed in the editor panel of a wheel: a number field and an OK button that runs the
 * listener; OK on an empty field shows the error instead.
 */
public class BaseEditor implements QuantityEditor {

    /** Tags the views a wheel adds to its container. */
    static final Object WHEEL_VIEW = new Object();

    public final EditText field;
    public final Button okButton;

    public BaseEditor(ViewGroup editorPanel, final View.OnClickListener okListener, final String error) {
        LinearLayout row = new LinearLayout(editorPanel.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setTag(WHEEL_VIEW);
        field = new EditText(editorPanel.getContext());
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        okButton = new Button(editorPanel.getContext());
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> {
            if (getText().isEmpty()) {
                field.setError(error);
            } else if (okListener != null) {
                okListener.onClick(v);
            }
        });
        row.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(okButton);
        editorPanel.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The background of the wheel's rows; none by default. */
    public int itemResId() {
        return 0;
    }

    @Override
    public void setText(String text) {
        field.setText(text);
        field.setSelection(field.getText().length());
    }

    public String getText() {
        return field.getText().toString().trim();
    }
}
