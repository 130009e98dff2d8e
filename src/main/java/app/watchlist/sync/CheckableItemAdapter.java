/*
 * Builds a vertical list of checkbox rows inside a LinearLayout from a list of CheckItem objects;
 * subclasses supply the row layout, the label, any extra binding and the reaction to a check
 * change. populateLayout inflates one row per item and stores its CheckBox in checkBoxes at the
 * same index as the item, and setCheckedStates depends on that pairing. Each checkbox change is
 * written back to its item before the subclass hook runs, so item state follows what the user
 * sees.
 */
package app.watchlist.sync;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import resources.ViewIds;
import utils.Logger2;

public abstract class CheckableItemAdapter {
    /**
     * Raw list of CheckItem instances, cast on each read.
     */
    public List items;
    /**
     * Null until populateLayout runs; afterwards entry i is the checkbox for items entry i.
     */
    public List checkBoxes;

    public CheckableItemAdapter(List items) {
        this.items = items;
    }

    /**
     * Needs populateLayout to have run first. A length mismatch changes nothing: for example, 3
     * flags for 4 boxes only logs a warning. Each setChecked that changes a box fires its
     * listener, which updates the item and calls onItemCheckedChanged.
     */
    public void setCheckedStates(boolean[] selectionFilter) {
        if (selectionFilter.length != checkBoxes.size()) {
            Logger2.warning("Selection size " + selectionFilter.length + " does not match number of items " + checkBoxes.size());
            return;
        }

        for (int i = 0; i < checkBoxes.size(); i++) {
            CheckBox checkBox = (CheckBox) checkBoxes.get(i);
            checkBox.setChecked(selectionFilter[i]);
        }
    }

    public abstract int getItemLayout();

    public abstract void bindView(View v, CheckItem item);

    public abstract String getLabel(CheckItem item);

    public abstract void onItemCheckedChanged(CompoundButton b, CheckItem item);

    public List getItems() {
        return items;
    }

    public void populateLayout(final LinearLayout scroller) {
        // Clearing first lets the layout be rebuilt without duplicate rows, and checkBoxes is
        // replaced to match.
        scroller.removeAllViews();
        checkBoxes = new ArrayList(items.size());
        for (int i = 0; i < items.size(); i++) {
            final CheckItem item = (CheckItem) items.get(i);
            LayoutInflater li = LayoutInflater.from(scroller.getContext());
            final View v = li.inflate(getItemLayout(), null);
            final CheckBox checkBox = (CheckBox) v.findViewById(ViewIds.checkbox);
            // The initial state is set before the change listener is attached below, so it does
            // not call back into the item or the subclass.
            checkBox.setChecked(item.isChecked());
            checkBox.setEnabled(!item.isDisabled());
            final String label = getLabel(item);
            // A click anywhere on the row toggles the box unless the item is disabled; the toggle
            // then goes through the change listener.
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isDisabled()) {
                        checkBox.toggle();
                    }
                }
            };
            checkBox.setText(label);
            v.setOnClickListener(onClickListener);
            checkBoxes.add(checkBox);
            scroller.addView(v);
            checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    item.setChecked(checked);
                    onItemCheckedChanged(compoundButton, item);
                }
            });
            // Runs after the label is set, so a subclass can read and restyle the checkbox text.
            bindView(v, item);
            item.isDisabled();
        }
    }

    /**
     * Disabled items are counted too when they are checked.
     */
    public int countChecked() {
        int selectedItems = 0;
        for (CheckItem watchlistItem : (List<CheckItem>) getItems()) {
            if (watchlistItem.isChecked()) {
                selectedItems++;
            }
        }
        return selectedItems;
    }

    /**
     * Returns checked state for each list element.
     *
     * @return boolean array where each element corresponds to the list element at the same position
     */
    public boolean[] getCheckedStates() {
        // Sized from items rather than checkBoxes, so it also works before populateLayout.
        boolean[] result = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            CheckItem item = (CheckItem) items.get(i);
            result[i] = item.isChecked();
        }
        return result;

    }

    /**
     * State holder for one row. The adapter's listener changes checked; disabled has no setter and
     * is normally set only by the constructor.
     */
    public static abstract class CheckItem {
        public boolean checked;
        public Object data;
        public boolean disabled;

        public CheckItem(Object info, boolean checked, boolean disabled) {
            this.checked = checked;
            this.data = info;
            this.disabled = disabled;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public Object getData() {
            return this.data;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }
    }
}
