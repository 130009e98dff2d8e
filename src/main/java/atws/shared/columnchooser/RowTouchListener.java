package atws.shared.columnchooser;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * Tells which row of a list a cell was tapped in: on the tap (touch up) it finds the list that holds the cell and the
 * row's position in it. The touch is not consumed, so the list still scrolls and clicks.
 */
public abstract class RowTouchListener implements View.OnTouchListener {

    public abstract void onRowTouch(ListView list, int viewPosition);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            View row = v;
            ViewParent parent = v.getParent();
            while (parent instanceof View && !(parent instanceof ListView)) {
                row = (View) parent;
                parent = parent.getParent();
            }
            if (parent instanceof ListView) {
                ListView list = (ListView) parent;
                int position = list.getPositionForView(row);
                if (position != ListView.INVALID_POSITION) {
                    onRowTouch(list, position);
                }
            }
        }
        return false;
    }
}
