/*
 * Base for dialogs that either show themselves or, when their condition already holds, run their
 * action instead of showing. Subclasses supply isSatisfied and the action. Both show and showOrRun
 * check isSatisfied first, and they display the dialog only when it is false. showLoading must run
 * before refreshHelper or setData, since it creates the view helper those two use.
 */
package ui.dialog;

import android.app.Activity;
import android.view.View;

import app.navigation.NavigationHub;

import atws.shared.app.ActivityAwareDialog;
import atws.shared.persistent.AppPersistentStore;

import cqe.ConfigItem;

import resources.ViewIds;

public abstract class BaseDialog extends ActivityAwareDialog implements DialogCondition {

    public DialogViewHelper viewHelper;
    public final int dialogId;
    public final Activity activity;
    public View loadingView;

    public BaseDialog(Activity activity, int dialogId) {
        super(activity);
        this.activity = activity;
        this.dialogId = dialogId;
    }
    
    @Override
    public abstract boolean isSatisfied();

    public static AppPersistentStore getPersistentStorage() {
        return NavigationHub.getPersistentStore();
    }

    /**
     * Each call makes a new helper over the content view and clears it with null data. Until this
     * has run, viewHelper is null and refreshHelper or setData cannot work.
     */
    public void showLoading() {
        loadingView = findViewById(ViewIds.L7);
        loadingView.setVisibility(View.VISIBLE);
        viewHelper = new DialogViewHelper(getContentView());
        viewHelper.setData(null);

    }

    public void refreshHelper() {
        viewHelper.refresh();
    }

    /**
     * Returns true when the dialog is requested through the activity's showDialog with dialogId.
     * Returns false when the condition holds and the action, if any, ran in its place.
     */
    public boolean showOrRun() {
        if (isSatisfied()) {
            if (getAction() != null) {
                getAction().run();
            }
            return false;
        } else {
            activity.showDialog(dialogId);
            return true;
        }
    }
    public void setData(ConfigItem xmlData) {
        viewHelper.setData(xmlData);
    }

    @Override
    public void show() {
        // Nothing happens once isOwnerDestroyed reports true, so a satisfied dialog on a destroyed
        // owner does not run its action either.
        if (!isOwnerDestroyed()) {
            if (isSatisfied()) {
                if (getAction() != null) {
                    getAction().run();
                }
            } else {
                super.show();
            }
        }
    }

}
