/*
 * Collapses the app bar and asks the focused view to bring its area on screen, extended downward
 * by the scroll target's height.
 */
package atws.shared.activity.orders;

import android.graphics.Rect;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarScrollHelper {

    public final AppBarLayout appBar;
    public final View scrollTarget;

    public AppBarScrollHelper(AppBarLayout appBar, View scrollTarget) {
        this.appBar = appBar;
        this.scrollTarget = scrollTarget;
    }

    public boolean scrollAndRequest(View focused) {
        Rect rect = new Rect();
        focused.getDrawingRect(rect);
        // Extends the rectangle below the view. For example, a 50 px view and a 200 px target
        // request 0–250 px. The return value is true when a scroll was performed.
        rect.bottom += scrollTarget.getHeight();
        appBar.setExpanded(false);
        return focused.requestRectangleOnScreen(rect, false);
    }
}
