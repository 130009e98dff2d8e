/*
 * Base order field shown as an Android Spinner. populate creates the subclass's adapter over a
 * copy of the items and installs a selection listener. The listener updates the text view and
 * notifies the value listener only when the picked item differs from selectedValue. setValue adds
 * values not yet seen to items, and refreshItems rebuilds the adapter from items while keeping the
 * earlier selection when it still matches. getCurrentValue reads the field's value when the field
 * is editable and the spinner's selection otherwise.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import resources.LayoutIds;
import resources.ViewIds;

import utils.Logger2;

public abstract class SpinnerOrderParam extends OrderFieldBase {

    /**
     * The backing list used by setValue, containsItem and refreshItems. The adapter holds its own
     * copy.
     */
    public List items;
    /**
     * Null until populate runs, so showValue, onReset and refreshItems need populate to have been
     * called first.
     */
    public ArrayAdapter adapter;
    /**
     * The last item picked or shown. The selection listener compares against it to decide whether
     * to notify.
     */
    public Object selectedValue;

    public SpinnerOrderParam(final Activity activity, ArrayList items, View subscription, int spinnerId, int labelId, ValueListener callback) {
        super(new FieldViewsBuilder()
                .setActivity(activity)
                .setView(subscription)
                .setPrimaryViewId(spinnerId)
                .setLabelViewId(labelId)
                .setCallbacks(callback)
                .setItems(items));
    }

    public final Spinner getSpinnerView() {
        return (Spinner) getPrimaryView();
    }

    public abstract class SpinnerItemAdapter extends ArrayAdapter {
        public SpinnerItemAdapter(Context context, int resource, int textViewResourceId, List data) {
            // A text view ID of 0 falls back to spinner_text; drop-down rows use the
            // spinner_dropdown_item layout.
            super(context, resource, textViewResourceId == 0 ? ViewIds.spinner_text : textViewResourceId, data);
            setDropDownViewResource(LayoutIds.spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The collapsed view always shows the current value, not the item at position. It is
            // italic when isVisibleAndValid.
            View rowView = super.getView(position, convertView, parent);
            if (rowView instanceof TextView) {
                TextView tv = (TextView) rowView;
                tv.setTypeface(tv.getTypeface(), isVisibleAndValid() ? Typeface.ITALIC : Typeface.NORMAL);

                Object value = getCurrentValue();
                String text = formatValue(value);
                tv.setText(text);
            }
            return rowView;
        }
    }

    @Override
    public Object getCurrentValue() {
        // An editable field returns its own value instead of reading the spinner.
        if (isEditable()) {
            return getValue();
        }

        Object selectedValue = getSpinnerView().getSelectedItem();
        if (selectedValue instanceof String) {
            // A String item is converted by parseValue, and the log line shows the parsed result,
            // not the original string.
            selectedValue = parseValue((String) selectedValue);
            Logger2.log(String.format("OrderParamItemSpinner.getValue: spinner contains String type value '%s'", selectedValue));
        }
        return selectedValue;
    }

    public void setItems(final List items) {
        // A null list is ignored and the previous items are kept.
        if (items != null) {
            this.items = items;
        }
    }

    public void refreshItems(final List items) {
        // The Runnable runs at once on the calling thread.
        new Runnable() {
            public void run() {
                setItems(items);
                // A match needs the old selected item to equal a new item or its formatted text.
                Object oldSelectedValue = getSpinnerOf(SpinnerOrderParam.this).getSelectedItem();
                // Automatic notification is off while clearing and adding, so the view is told
                // about the change once, at the end.
                getAdapter(SpinnerOrderParam.this).setNotifyOnChange(false);
                getAdapter(SpinnerOrderParam.this).clear();
                boolean found = false;
                // With null or empty items, the adapter is left empty, the selection is not
                // touched and the field is disabled.
                if (getItems(SpinnerOrderParam.this) != null && !getItems(SpinnerOrderParam.this).isEmpty()) {
                    for (Object tmpValue : getItems(SpinnerOrderParam.this)) {
                        String strValue = formatValue(tmpValue);
                        getAdapter(SpinnerOrderParam.this).add(tmpValue);
                        // The first item that equals the old selection, or whose formatted text
                        // equals it, is displayed and counts as found; later matches are ignored.
                        if (!found && ((oldSelectedValue != null && oldSelectedValue.equals(tmpValue)) || strValue.equals(oldSelectedValue))) {
                            displayValue(tmpValue);
                            found = true;
                        }
                    }
                    // When a match was found, the old selection is restored and the spinner is
                    // moved to its position in the adapter. Otherwise the first item is selected.
                    if (found && oldSelectedValue != null) {
                        setSelectedValue(SpinnerOrderParam.this, oldSelectedValue);
                        displayValue(getSelectedValue(SpinnerOrderParam.this));
                        getSpinnerOf(SpinnerOrderParam.this).setSelection(getAdapter(SpinnerOrderParam.this).getPosition(getSelectedValue(SpinnerOrderParam.this)));
                    } else if (getAdapter(SpinnerOrderParam.this).getCount() > 0) {
                        setSelectedValue(SpinnerOrderParam.this, getAdapter(SpinnerOrderParam.this).getItem(0));
                        displayValue(getSelectedValue(SpinnerOrderParam.this));
                        getSpinnerOf(SpinnerOrderParam.this).setSelection(0);
                    } else {
                        setSelectedValue(SpinnerOrderParam.this, null);
                    }
                }
                // The field is enabled only with at least two choices; a single item leaves it
                // disabled.
                setEnabled2(getAdapter(SpinnerOrderParam.this).getCount() > 1);
                getAdapter(SpinnerOrderParam.this).notifyDataSetChanged();
            }
        }.run();
    }

    public abstract SpinnerItemAdapter createAdapter(Activity context, List tokens);

    @Override
    public void populate(final Activity context, List items) {
        super.populate(context, items);
        this.items = items;
        // The adapter gets a copy, so values that setValue later adds to items reach the adapter
        // only through refreshItems.
        adapter = createAdapter(context, new ArrayList(items));
        getSpinnerView().setAdapter(adapter);
        getSpinnerView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (getTextView() != null) {
                    getTextView().setText(formatValue(item));
                }
                // showValue sets selectedValue before moving the spinner, so a programmatic
                // selection of an equal item does not notify listeners.
                if (getSelectedValue(SpinnerOrderParam.this) == null || !getSelectedValue(SpinnerOrderParam.this).equals(item)) {
                    Object oldValue = getSelectedValue(SpinnerOrderParam.this);
                    setSelectedValue(SpinnerOrderParam.this, item);

                    ValueListener rows = getRows();
                    // An ExtendedValueListener also receives the previous selection.
                    if (rows instanceof ExtendedValueListener) {
                        ((ExtendedValueListener) rows).onChangeWithExtra(SpinnerOrderParam.this, item, oldValue);
                    } else {
                        rows.onChange(SpinnerOrderParam.this, item);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public boolean containsItem(Object obj) {
        // Matches use equals, and items must already be non-null.
        return items.contains(obj);
    }

    @Override
    public void onReset() {
        super.onReset();
        // Redraws so the collapsed view shows the value after the reset.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showValue(Object value) {
        int oldPos = getSpinnerView().getSelectedItemPosition();
        selectedValue = value;
        // The position is -1 for null or for a value not in the adapter. In that case
        // selectedValue still changes, but the spinner stays where it was.
        int newPos = value == null ? -1 : adapter.getPosition(value);
        if (newPos >= 0 && newPos != oldPos) {
            getSpinnerView().setSelection(newPos);
        }
    }

    public List getCostsDownloadMediator() {
        // Returns the live items list itself.
        return items;
    }

    @Override
    public void setValue(Object value) {
        // The list is created if needed, and a non-null value that is not yet listed is appended
        // before the base class stores it.
        if (items == null) {
            items = new ArrayList();
        }
        if (value != null && !containsItem(value)) {
            items.add(value);
        }

        super.setValue(value);
    }

    /**
     * Static accessors that the anonymous listener and Runnable use to reach this instance's
     * fields.
     */
    public static List getItems(SpinnerOrderParam spinnerOrderParam) {
        return spinnerOrderParam.items;
    }

    public static Object getSelectedValue(SpinnerOrderParam spinnerOrderParam) {
        return spinnerOrderParam.selectedValue;
    }

    public static Spinner getSpinnerOf(SpinnerOrderParam spinnerOrderParam) {
        return spinnerOrderParam.getSpinnerView();
    }

    public static ArrayAdapter getAdapter(SpinnerOrderParam spinnerOrderParam) {
        return spinnerOrderParam.adapter;
    }

    public static void setSelectedValue(SpinnerOrderParam spinnerOrderParam, Object oldSelectedValue) {
        spinnerOrderParam.selectedValue = oldSelectedValue;
    }
}
