package app.impact3;

import android.content.Context;
import android.content.Intent;

import atws.activity.navmenu.NavMenuItemDescriptor;
import atws.app.R;
import atws.impact.carbonoffsets.CarbonOffsetsWebAppActivity;

/** The carbon offsets entry of the impact navigation menu: it opens the carbon offsets screen. */
public class CarbonOffsetsMenuDescriptor extends NavMenuItemDescriptor {

    public static final String KEY = "CARBON_OFFSETS_ID";

    public CarbonOffsetsMenuDescriptor(Context context) {
        super(KEY, context.getString(R.string.CARBON_OFFSETS), null, new Intent(context, CarbonOffsetsWebAppActivity.class));
    }
}
