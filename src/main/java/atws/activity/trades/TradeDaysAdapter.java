/*
 * Feeds a RecyclerView with a fixed list of seven days, from today back to six days ago. Each day
 * carries a one-bit mask equal to 1 shifted left by its row, so a mask maps straight back to its
 * row. The constructor builds every label once from the current date in the app locale. Selection
 * display is handled by SelectionAdapter through bindSelectionState, and getPosition turns a mask
 * back into a row index.
 */
package atws.activity.trades;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.login.LanguageManager;
import atws.shared.ui.SelectionAdapter;

import app.resources2.ResourceStrings;

import java.util.Calendar;

public class TradeDaysAdapter extends SelectionAdapter {

    public final DayItem[] days;
    public final LayoutInflater inflater;

    public TradeDaysAdapter(Context context) {
        DayItem[] array = new DayItem[7];
        array[0] = new DayItem(1 << 0, ResourceStrings.getString(R.string.TODAY));
        array[1] = new DayItem(1 << 1, ResourceStrings.getString(R.string.YESTERDAY));
        Calendar calendar = Calendar.getInstance();
        // Starts two days back because rows 0 and 1 use the Today and Yesterday strings. Each loop
        // pass then steps one more day back, so if today is Wednesday, row 2 is Monday and row 6
        // is the Thursday before.
        calendar.add(Calendar.DAY_OF_MONTH, -2);
        for (int i = 2; i < array.length; i++) {
            String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, LanguageManager.getAppLocale());
            String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, LanguageManager.getAppLocale());
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // The label is the short weekday, the short month and the day number, separated by
            // single spaces.
            array[i] = new DayItem(1 << i, dayOfWeek + " " + month + " " + dayOfMonth);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        days = array;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getPosition(Object object) {
        return indexOfSingleBit((DayItem) object);
    }

    @Override
    public int getItemCount() {
        return days.length;
    }

    @Override
    public DayItem getItem(int position) {
        return days[position];
    }

    /**
     * Returns the bit position when the mask has exactly one bit set; a null item, a zero mask or
     * several bits give -1. Example: mask 4 has two trailing zeros and 4 >>> 2 == 1, giving 2;
     * mask 6 has one trailing zero but 6 >>> 1 == 3, giving -1.
     */
    public int indexOfSingleBit(DayItem day) {
        if (day != null && day.dayMask != 0) {
            int index = Integer.numberOfTrailingZeros(day.dayMask);
            if ((day.dayMask >>> index) == 1) {
                return index;
            }
        }
        return -1;
    }

    public void bindDay(DayViewHolder holder, int position) {
        super.bindSelectionState(holder, position);
        DayItem day = getItem(position);
        holder.dayText.setText(day.label);
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout's root must be a TextView, since it is cast directly and reused as
        // dayText.
        TextView view = (TextView) inflater.inflate(R.layout.trades_day_recycler_view_item, parent, false);
        return new DayViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDay((DayViewHolder) holder, position);
    }

    public static class DayItem {
        public final int dayMask;
        public final String label;

        public DayItem(int dayMask, String label) {
            this.dayMask = dayMask;
            this.label = label;
        }
    }

    public static class DayViewHolder extends SelectionAdapter.SelectionViewHolder {
        public final TextView dayText;

        public DayViewHolder(TextView view, SelectionAdapter adapter) {
            super(view, adapter);
            dayText = view;
        }
    }
}
