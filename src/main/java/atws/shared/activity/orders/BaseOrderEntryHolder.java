package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import text.StringUtils;

/**
 * Base of the regular order entry's value rows (prices, quantities, amounts): a field of the
 * order entry data holder, built on the row's view with the label view and up to five value views
 * that the subclass names. It joins the list of rows it is given.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseOrderEntryHolder extends OrderFieldBase {

    /**
     * How the user changed the value: typed it, picked it from a list, or stepped it.
     */
    public interface TouchListener {
        void onKeyboard();

        void onDropdown();

        void onSpinner();
    }

    public final OrderEntryDataHolder dataHolder;
    public TouchListener touchListener;

    public BaseOrderEntryHolder(OrderEntryDataHolder holder, Activity activity, List rows, View parent, int labelId, int primaryId,
                                int secondaryId, int tertiaryId, int quaternaryId, int quinaryId, ValueListener listener) {
        super(new FieldViewsBuilder()
                .setActivity(activity)
                .setView(parent)
                .setLabelViewId(labelId)
                .setPrimaryViewId(primaryId)
                .setSecondaryViewId(secondaryId)
                .setTertiaryViewId(tertiaryId)
                .setQuaternaryViewId(quaternaryId)
                .setQuinaryViewId(quinaryId)
                .setCallbacks(listener)
                .setDataSource(holder != null ? holder.getOrderEntryHost() : null));
        dataHolder = holder;
        if (rows != null) {
            rows.add(this);
        }
    }

    public OrderEntryDataHolder getDataHolder() {
        return dataHolder;
    }

    public void touchListener(TouchListener listener) {
        touchListener = listener;
    }

    /**
     * Takes a value the user typed or stepped to: it is stored and shown, then the listener hears
     * of it. A value read from the order goes through applyValue(Object) instead.
     */
    public void applyValue(Double value) {
        setValue(value);
        getRows().onChange(this, value);
    }

    /**
     * The string resource of the row's title; 0 keeps the title the layout gives.
     */
    public int getTitleId() {
        return 0;
    }

    @Override
    public void onAttached() {
        int titleId = getTitleId();
        if (titleId != 0 && getDataLabel() != null) {
            getDataLabel().setText(titleId);
        }
    }

    /** The row's editor, or null when its primary view is no text editor. */
    public EditText getEditText() {
        View view = getView2();
        return view instanceof EditText ? (EditText) view : null;
    }

    /** The text in the row's editor, or null without one. */
    public String getEnteredText() {
        EditText editText = getEditText();
        return editText != null ? editText.getText().toString() : null;
    }

    /** Shows the text in the row. */
    public void showText(String text) {
        setDisplayText(text);
    }

    /** Steps the value one increment up or down (the row's plus and minus). */
    public void adjustValue(boolean up) {
    }

    /** Takes the text typed in the row's editor. */
    public void applyTypedText(String text) {
        Object value = parseValue(text);
        setValue(value);
        getRows().onChange(this, value);
    }

    /** Opens the row's editor dialog next to the anchor. */
    public void openEditor(Activity activity, View anchor) {
    }

    /** The text the row shows for a value. */
    public String toDisplayString(Object value) {
        return formatValue(value);
    }

    @Override
    public void displayValue(Object value) {
        showText(value != null ? toDisplayString(value) : "");
    }

    /** Numeric rows hold a number, a Double unless the row says otherwise: empty text is no value. */
    @Override
    public Object parseValue(String text) {
        return StringUtils.isEmpty(text) ? null : OrderEntryUtils.parseDoubleOrNull(text.trim());
    }

    @Override
    public String formatValue(Object value) {
        return value != null ? value.toString() : "";
    }

    @Override
    public Object getCurrentValue() {
        return getValue();
    }

    @Override
    public void showValue(Object value) {
    }
}
