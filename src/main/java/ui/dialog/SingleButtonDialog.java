/*
 * A confirm dialog with its own layout and one positive button captioned from StringIds.Jh with no
 * action of its own. Back or an outside touch closes it.
 */
package ui.dialog;

import android.app.Activity;

import app.resources2.ResourceStrings;

import resources.LayoutIds;
import resources.StringIds;

public class SingleButtonDialog extends ConfirmDialog {

    @Override
    public int getLayoutId() {
        return LayoutIds.g3;
    }

    public SingleButtonDialog(Activity activity, int dialogId, boolean visible, boolean checked) {
        super(activity, dialogId, visible, checked);
        setPositiveButton(ResourceStrings.getString(StringIds.Jh), null);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
