/*
 * Opens a web-driven column chooser for one ColumnLayout and hands the layout id back to the
 * caller as the activity result. The shorter startActivityForResult overloads pass null for the
 * section type and the title. The intent extras become the fragment's arguments.
 * finishWebAppIntent builds the result from the same layout id extra.
 */
package atws.activity.columnchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.util.RequestCodes;

import text.StringUtils;

public class WebAppColumnsChooserActivity extends WebDrivenFragmentActivity<WebAppColumnsChooserFragment> {
    public static void startActivityForResult(Activity activity, ColumnLayout rd) {
        startActivityForResult(activity, rd, null);
    }

    public static void startActivityForResult(Activity activity, ColumnLayout rd, String secType) {
        startActivityForResult(activity, rd, secType, null);
    }

    /**
     * Always stores the layout id and the type key; the section type and title are added only when
     * they are non-empty. CLEAR_TOP together with SINGLE_TOP reuses an existing instance of this
     * activity instead of stacking a new one, and the result arrives under
     * RequestCodes.COLUMN_CHOOSER.
     */
    public static void startActivityForResult(Activity activity, ColumnLayout rd, String secType, String title) {
        Intent intent = new Intent(activity, WebAppColumnsChooserActivity.class);
        intent.putExtra("atws.layout_id", rd.getId());
        intent.putExtra("atws.layout_type", rd.getType().getKey());
        if (StringUtils.isNotEmpty(secType)) {
            intent.putExtra("atws.activity.secType", secType);
        }
        if (StringUtils.isNotEmpty(title)) {
            intent.putExtra("atws.activity.title", title);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, RequestCodes.COLUMN_CHOOSER);
    }

    @Override
    public WebAppColumnsChooserFragment createFragment() {
        WebAppColumnsChooserFragment f = new WebAppColumnsChooserFragment();
        // The fragment receives every extra, including the layout id and type that its
        // subscription reads.
        f.setArguments(getIntent().getExtras());
        // Assumes the intent carries extras, which holds when the activity is started through
        // startActivityForResult.
        String title = getIntent().getExtras().getString("atws.activity.title");
        if (StringUtils.isNotEmpty(title)) {
            setTitle(title);
        }
        return f;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    /**
     * The result intent carries only the layout id. When the started intent has no layout id or an
     * empty one, the superclass result is used instead.
     */
    @Override
    public Intent finishWebAppIntent() {
        Intent t = getIntent();
        String layoutId = t != null ? t.getStringExtra("atws.layout_id") : null;
        if (StringUtils.isEmpty(layoutId)) {
            return super.finishWebAppIntent();
        }

        Intent intent = new Intent();
        intent.putExtra("atws.layout_id", layoutId);
        return intent;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Applies the title again after superclass creation whenever the extra exists;
        // startActivityForResult adds it only when it is non-empty.
        if (getIntent().hasExtra("atws.activity.title")) {
            this.setTitle(getIntent().getStringExtra("atws.activity.title"));
        }
    }
}
