package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Base of the app's list views that control their own scrolling (see ScrollControlListView).
 */
public class PaceableListView extends ListView {

    public PaceableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
