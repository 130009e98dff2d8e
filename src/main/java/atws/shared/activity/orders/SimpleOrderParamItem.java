/*
 * Plain order row attached to a container view; its setLocked override only calls the parent's
 * version.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public class SimpleOrderParamItem extends ViewAttachController {
    public SimpleOrderParamItem(View containerView, Activity activity, OrderFieldBase.ValueListener callbacks) {
        super(containerView, activity, callbacks);
    }

    @Override
    public void setLocked(boolean isLocked) {
        super.setLocked(isLocked);
    }
}
