/*
 * DrawerLayout whose touch handling catches an IllegalArgumentException thrown by the base
 * implementation, logs it and reports the event as not consumed, so the exception does not leave
 * touch dispatch.
 */
package atws.activity.navmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import utils.Logger2;

public class NavigationDrawerLayout extends DrawerLayout {

    /**
     * The three constructors mirror DrawerLayout's so the view can be built in code or inflated
     * from XML with attributes and a style.
     */
    public NavigationDrawerLayout(Context context) {
        super(context);
    }

    public NavigationDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // "Catch all" method for Android code failures, related to Drawer layout
            Logger2.error("Unhandled event caused exception under the hood of DrawerLayout", e);
            // False tells the caller the event was not consumed after the base class failed.
            return false;
        }
    }
}
