/*
 * Table adapter that also drives one optional TextView outside the rows. bindTextView stores the
 * view and fills it right away. Each onBeforeRefresh writes getDisplayText into it, and redraw
 * re-reads its text color from DimenIds.TEXT_COLOR. Every call does nothing while no view is
 * bound.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.widget.TextView;

import atws.activity.base.ActivityHost;

import atws.shared.util.BaseUIUtil;

import resources.DimenIds;

public abstract class TextViewColumn extends BaseTableAdapter {

    public TextViewColumn(Activity act, int rowLayoutId, ColumnLayout layout) {
        super(act, rowLayoutId, layout);
    }

    public TextViewColumn(ActivityHost activityHost, int rowLayoutId, ColumnLayout layout) {
        super(activityHost, rowLayoutId, layout);
    }

    public TextViewColumn(UiHost host, int rowLayoutId, ColumnLayout layout) {
        super(host, rowLayoutId, layout);
    }

    public TextView textView;

    /**
     * Only the color is refreshed here; the text changes through onBeforeRefresh.
     */
    public void redraw() {
        if (textView != null) {
            textView.setTextColor(BaseUIUtil.getColorFromView(textView, DimenIds.TEXT_COLOR));
        }
    }

    @Override
    public void onBeforeRefresh() {
        if (textView != null) {
            textView.setText(getDisplayText());
        }
    }

    /**
     * Subclasses override this to provide the text; the base returns an empty string, which blanks
     * the view.
     */
    public String getDisplayText() {
        return "";
    }

    /**
     * Fills the text at once, so a newly bound view does not wait for the next refresh.
     */
    public void bindTextView(final TextView tv) {
        textView = tv;
        this.onBeforeRefresh();
    }

    public boolean isEmphasized() {
        return false;
    }
}
