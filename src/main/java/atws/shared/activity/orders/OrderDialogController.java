/*
 * Opens a dialog when the anchor view supplied by a DialogHost is clicked, and allows only one
 * open dialog at a time. It reports clicks, showing and dismissal back to the host. Subclasses
 * build the dialog in showDropDown, pass it to showDialog, and handle button choices in
 * onItemSelected. updateTouchDelegate widens the anchor's touch area to the host's expanded
 * rectangle through a delegate installed on the anchor's parent.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.util.CompletionCallback;
import atws.shared.util.MultiTouchDelegate;

public abstract class OrderDialogController {
    public final DialogHost host;
    public Dialog dialog;
    /**
     * Created on first use on the anchor's parent and then reused with its delegates cleared.
     */
    public MultiTouchDelegate touchDelegate = null;
    public final DialogInterface.OnClickListener buttonListener;
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is opened before the host is told about the click.
            showDialogFor(v);
            host.onHostClick();
        }
    };


    public OrderDialogController(DialogHost host) {
        this.host = host;
        // Runs inside the constructor, so the host must be able to return its anchor at that
        // point.
        attachClickListener();

        buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses first, so onItemSelected sees dialog already null.
                OrderDialogController.this.dismiss();
                onItemSelected(which);
            }
        };
    }

    public abstract void onItemSelected(int which);


    public void setClickListener(View anchorView) {
        anchorView.setOnClickListener(clickListener);
    }

    /** The view opens the controller's dialog when clicked. */
    public void attach(View anchorView) {
        setClickListener(anchorView);
    }

    public void setClickListenerEnabled(boolean clickListener) {
        if (getAnchorView() != null) {
            // Passing true reinstalls the shared click listener, and false clears the anchor's
            // one.
            getAnchorView().setOnClickListener(clickListener ? this.clickListener : null);
        }
    }

    public void attachClickListener() {
        if (getAnchorView() != null) {
            getAnchorView().setOnClickListener(clickListener);
        }
    }

    public void detachClickListener(View anchorView) {
        if (anchorView != null) {
            anchorView.setOnClickListener(null);
            // Also marks the anchor non-clickable. On Android, setting a click listener again
            // makes the view clickable once more.
            anchorView.setClickable(false);
        }
    }

    public MultiTouchDelegate updateTouchDelegate() {
        View anchorView = getAnchorView();
        if (anchorView == null ||
                (!host.isVisible() && host.getButtonView().getVisibility() != View.VISIBLE)) {
            return null;
        }

        View rootFrame = (View) anchorView.getParent();
        if (touchDelegate != null) {
            touchDelegate.clearDelegates();
        } else if (rootFrame != null) {
            // When the anchor has no parent and no delegate exists yet, no delegate is made and
            // null is returned.
            rootFrame.setTouchDelegate(touchDelegate = new MultiTouchDelegate(rootFrame));
        }

        Rect anchorArea = host.getExpandedArea();
        if (anchorArea != null && touchDelegate != null) {
            touchDelegate.addExpandedAreaRect(anchorView, anchorArea);
        }
        return touchDelegate;
    }

    /**
     * Drops the widened touch areas, so no touch reaches the anchor through them.
     */
    public void cancelTouches() {
        if (touchDelegate != null) {
            touchDelegate.clearDelegates();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public View getAnchorView() {
        return host.getAnchorView();
    }

    public void showDialogFor(View target) {
        // A click while a dialog is already open is ignored.
        if (dialog != null) {
            return;
        }

        showDropDown(host.context(), target);
    }

    public void showDialog(Dialog target) {
        (dialog = target).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialog instanceof CompletionCallback) {
                    ((CompletionCallback) dialog).onCompleted();
                }
                OrderDialogController.this.dialog = null;
                host.getButtonView().setSelected(false);
                host.onDialogDismissed();
            }
        });
        // The button view stays selected while the dialog is open.
        host.getButtonView().setSelected(true);
        host.onDialogShown(dialog);
    }

    public abstract void showDropDown(Activity context, View target);

    /**
     * A hidden control closes its open dialog.
     */
    public void setHidden(boolean hide) {
        if (hide) {
            dismiss();
        }
    }

    public interface DialogHost {
        Activity context();

        /** The view that shows as selected while the dialog is open: the anchor unless a host says otherwise. */
        default View getButtonView() {
            return getAnchorView();
        }

        View getAnchorView();

        ViewGroup getParentGroup();

        Rect getExpandedArea();

        boolean isVisible();

        void onHostClick();

        void onDialogDismissed();

        void onDialogShown(Dialog dialog);
    }

}
