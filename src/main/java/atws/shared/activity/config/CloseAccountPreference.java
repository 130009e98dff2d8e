package atws.shared.activity.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * An entry that can't be undone (SettingsBuilder's CLOSE_ACCOUNT type: closing the account,
 * resetting the paper account): its title shows in the theme's error colour.
 */
public class CloseAccountPreference extends Preference {

    public CloseAccountPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorError});
            int color = a.getColor(0, 0);
            a.recycle();
            if (color != 0) {
                title.setTextColor(color);
            }
        }
    }
}
