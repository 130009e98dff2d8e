/*
 * A field bound to a single anchor view. Being locked means the anchor is visible, and unlocking
 * hides it with GONE. The value methods do nothing or return null, so subclasses hold any real
 * state. Constructors without ids pass Integer.MAX_VALUE for the primary and label ids, so
 * OrderFieldViews finds neither view.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public abstract class ViewAttachController extends OrderFieldBase {

    public final View anchorView;

    public ViewAttachController(View anchor, Activity context) {
        // Uses the no-op listener, so value changes reach no one.
        this(anchor, context, ValueListener.NO_OP);
    }

    public ViewAttachController(View anchor, Activity context, OrderFieldBase.ValueListener callbacks) {
        this(anchor, context, callbacks, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public ViewAttachController(View anchor, Activity context, OrderFieldBase.ValueListener callbacks, int primaryViewId, int labelViewId) {
        super(new FieldViewsBuilder()
                .setActivity(context)
                .setView(anchor)
                .setPrimaryViewId(primaryViewId)
                .setLabelViewId(labelViewId)
                .setCallbacks(callbacks));
        anchorView = anchor;
    }

    @Override
    public boolean isLocked() {
        // Locked is read straight from the anchor: true exactly while it is VISIBLE.
        return anchorView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setLocked(boolean z) {
        // Unlocking uses GONE, so the anchor also gives up its layout space.
        anchorView.setVisibility(z ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyValue(Object value) {
    }

    /** The anchored row's content changed: it is laid out again. */
    public void onContentChanged() {
        anchorView.requestLayout();
    }

    @Override
    public Object parseValue(String text) {
        return null;
    }

    @Override
    public String formatValue(Object value) {
        return null;
    }

    @Override
    public void showValue(Object value) {
    }

    @Override
    public Object getCurrentValue() {
        return null;
    }
}
