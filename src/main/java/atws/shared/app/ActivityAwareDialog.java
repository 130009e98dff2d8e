package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import atws.activity.base.BaseActivity;
import atws.shared.util.BaseUIUtil;

import utils.Logger2;

/**
 * AlertDialog that keeps its content view and ignores show and dismiss requests
 * once its owner activity is destroyed.
 */
public abstract class ActivityAwareDialog  extends AlertDialog {

    /**
     * Same behaviour as super
     */
    public ActivityAwareDialog(Context context) {
        super(context);
    }

    /**
     * Same behaviour as super
     */
    public ActivityAwareDialog(Context context, int theme) {
        super(context, theme);
    }

    public View contentView;

    /**
     * Dismiss this dialog from the screen. An owner activity of this dialog can be already destroyed.
     * In that case a dialog that is not shown is not dismissed.
     */
    @Override
    public void dismiss() {
        // Skipped only when the dialog is both hidden and orphaned. A showing dialog is still
        // dismissed after its activity is destroyed.
        if (!isShowing() && isOwnerDestroyed()) {
            Logger2.warning("Attempt to dismiss a not shown dialog which activity is already destroyed.");
        } else {
            BaseUIUtil.disableCursorAndFocus(getContentView());
            super.dismiss();
        }
    }

    /**
     * Looks the view up in the content view first, then in the dialog itself.
     * An AndroidRuntimeException from the dialog lookup is logged instead of thrown.
     * @param id identifier of the view to find.
     * @return the view, or null if none was found
     */
    @Override
    public View findViewById(int id) {
        // Looks in the view passed to setView first. The dialog lookup can throw, so that
        // exception is logged and null is returned.
        View v = contentView == null ? null : contentView.findViewById(id);
        if (v != null) {
            return v;
        }
        try {
            v = super.findViewById(id);
        } catch (AndroidRuntimeException ex) {
            Logger2.error(ex.getMessage());
        }
        return v;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Checks whether owner activity of this dialog was destroyed. Without an owner activity the activity of the context is checked.
     * @return true if owner activity is destroyed
     */
    public boolean isOwnerDestroyed() {
        Activity activity = getOwnerActivity();
        if (activity == null) {
            activity = BaseUIUtil.findActivity(getContext());
        }
        // Only BaseActivity owners can be reported destroyed. Other activities, or no activity at
        // all, count as alive.
        return activity instanceof BaseActivity && ((BaseActivity) activity).states().isDestroyed();
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        // Kept so that findViewById and dismiss can reach the custom view.
        contentView = view;

    }

    @Override
    public void show() {
        if (isOwnerDestroyed()) {
            Logger2.warning( "Attempt to show dialog which activity is already destroyed." );
        } else {
            Activity activity = BaseUIUtil.findActivity(getContext());
            // With no activity, or one that is finishing, show does nothing and logs nothing.
            if ( activity != null && !activity.isFinishing() ) {
                super.show();
                // The window is read after super.show(), once the decor view exists.
                Window window = getWindow();
                if (window != null){
                    BaseUIUtil.restoreEditTexts( window.getDecorView() );
                }
            }
        }
    }
}
