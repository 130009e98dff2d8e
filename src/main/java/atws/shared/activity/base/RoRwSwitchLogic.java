package atws.shared.activity.base;

import android.content.Context;
import android.content.Intent;

/**
 * Acts on an RO/RW switch intent built by RoRwSwitchContext.
 */
public interface RoRwSwitchLogic {
    /**
     * @param context
     * @param switchIntent - originator intent {@see RoRwSwitchContext.createDialogIntent}
     */
    boolean handleIntent(Context context, Intent switchIntent);
}
