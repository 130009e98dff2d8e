/*
 * A progress dialog whose layout and progress bar are inflated before the constructor sets the
 * message and flags. Its negative button cancels the dialog, which reaches the given cancel
 * listener.
 */
package ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import atws.shared.app.ActivityAwareDialog;

import app.resources2.ResourceStrings;

import resources.LayoutIds;
import resources.ViewIds;

public class ProgressDialog2 extends ActivityAwareDialog {

    public final View contentView;
    public ProgressBar progressBar;

    public ProgressDialog2(Context context, String message, boolean cancellable, boolean preventOutsideTouches, int cancelBtnTextId, OnCancelListener listener) {
        super(context);
        // inflateView calls the overridable getLayoutId during construction, so a subclass
        // override runs before that subclass's own fields are set.
        contentView = inflateView();
        setView(contentView);
        setMessage(message);
        setCancelable(cancellable);
        // Outside touches cancel the dialog unless preventOutsideTouches is true.
        setCanceledOnTouchOutside(!preventOutsideTouches);
        setOnCancelListener(listener);
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourceStrings.getString(cancelBtnTextId), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    public final View inflateView() {
        View root = getLayoutInflater().inflate(getLayoutId(), null);
        progressBar = (ProgressBar) root.findViewById(ViewIds.Lh);
        return root;
    }

    public int getLayoutId() {
        return LayoutIds.u2;
    }

    public void setProgress(int progress) {
        // Needs the layout to hold a ProgressBar under ViewIds.Lh; otherwise progressBar is null
        // here.
        progressBar.setProgress(progress);
    }

    public void setProgressValue(int progress) {
        setProgress(progress);
    }

}
