/*
 * Bottom sheet dialog that places content inside a container layout while it is cancelable and
 * passes it through as is otherwise. Every setContentView variant reads the cancelable flag at
 * call time, so setCancelable(false) must be called before setting content to skip the wrapper;
 * changing it later does not rewrap or unwrap.
 */
package atws.shared.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import resources.LayoutIds;

/**
 * Bottom sheet dialog that wraps its content in a shared container while it is cancelable.
 */
public abstract class WrappedBottomSheetDialog extends BottomSheetDialog {

    public boolean cancelable = true;

    public WrappedBottomSheetDialog(Context context) {
        super(context);
    }

    public WrappedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, null);
    }

    @Override
    public void setContentView(int layoutResID) {
        if (cancelable) {
            ViewGroup container = (ViewGroup) getLayoutInflater().inflate(LayoutIds.bottom_sheet_container, null, false);
            // Inflating against the container without attaching gives the view layout params from
            // the container, then it is added explicitly.
            container.addView(getLayoutInflater().inflate(layoutResID, container, false));
            super.setContentView(container);
        } else {
            super.setContentView(layoutResID);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (cancelable) {
            ViewGroup container = (ViewGroup) getLayoutInflater().inflate(LayoutIds.bottom_sheet_container, null, false);
            container.addView(view);
            // The params passed in apply to the container, not to the wrapped view.
            super.setContentView(container, params);
        } else {
            super.setContentView(view, params);
        }
    }

    @Override
    public void setCancelable(boolean value) {
        super.setCancelable(value);
        cancelable = value;
    }
}
