package atws.shared.activity.config;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.Preference;

/**
 * An entry with an icon (SettingsBuilder's TINTED type): the icon takes the theme's colour for
 * controls, so it reads on the light and the dark theme alike.
 */
public class TintedPreference extends Preference {

    public TintedPreference(Context context) {
        super(context);
    }

    @Override
    public void setIcon(Drawable icon) {
        if (icon != null) {
            TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
            ColorStateList tint = a.getColorStateList(0);
            a.recycle();
            if (tint != null) {
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTintList(icon, tint);
            }
        }
        super.setIcon(icon);
    }
}
