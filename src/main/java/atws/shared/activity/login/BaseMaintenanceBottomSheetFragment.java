/*
 * Builds the sheet's view in code: a padded vertical list with the subclass's icon centred at the
 * top. For each maintenance message object it then adds a divider, a bold title and the HTML
 * message text with tappable links. All of it sits inside a ScrollView, so a long list scrolls.
 * The messages are read from MaintenanceQuery each time the view is created.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import atws.shared.ui.TwsBottomSheetDialogFragment;

/**
 * The sheet that lists the current maintenance notices (MaintenanceQuery's messages: title and HTML message each),
 * under the maintenance icon and with a divider between the notices. Subclasses give the icon and the divider colour.
 */
public abstract class BaseMaintenanceBottomSheetFragment extends TwsBottomSheetDialogFragment {

    public abstract int maintenanceIconResourceId();

    public abstract int dividerBackgroundColor(Context context);

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // 16 dp in pixels, e.g. 32 px at density 2.0; it sets the list padding and scales the
        // divider height and margins.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(context);
        icon.setImageResource(maintenanceIconResourceId());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        list.addView(icon, iconParams);

        JSONArray messages = MaintenanceQuery.getInstance().getMaintenanceMessages();
        // A null array counts as no messages, which leaves a sheet with only the icon.
        int count = messages != null ? messages.length() : 0;
        for (int i = 0; i < count; i++) {
            JSONObject message = messages.optJSONObject(i);
            // Entries that are not JSON objects are skipped and add no divider.
            if (message == null) {
                continue;
            }
            // A divider comes before each notice, the first included, so it also separates the
            // icon from the first notice.
            View divider = new View(context);
            divider.setBackgroundColor(dividerBackgroundColor(context));
            // The height is padding/16 but at least 1 px: 32 px padding gives 2 px, while 12 px
            // padding (density 0.75) gives 0 and so 1 px. The margins are half the padding above
            // and below.
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, padding / 16));
            dividerParams.setMargins(0, padding / 2, 0, padding / 2);
            list.addView(divider, dividerParams);

            TextView title = new TextView(context);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            // optString gives an empty text when the key is missing.
            title.setText(message.optString("title"));
            list.addView(title);

            TextView text = new TextView(context);
            text.setText(Html.fromHtml(message.optString("message"), Html.FROM_HTML_MODE_COMPACT));
            // Lets the links in the HTML message be tapped.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            list.addView(text);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }
}
