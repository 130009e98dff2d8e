package ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources2.ResourceStrings;

import atws.shared.app.ActivityAwareDialog;
import atws.shared.util.BaseUIUtil;

import cqe.ConfigItem;

import resources.LayoutIds;
import resources.ViewIds;

import text.StringUtils;

/**
 * Dialog with an HTML message, an optional description and up to three buttons (positive, negative,
 * neutral), each given by its text resource and action; Integer.MAX_VALUE as the text leaves the
 * button out. Server data (a CQE item) can be shown under the message.
 */
public abstract class ActionDialogBase extends ActivityAwareDialog {

    /** Text resource that leaves the button out. */
    public static final int NO_BUTTON = Integer.MAX_VALUE;

    public final DialogViewHelper helper;

    public ActionDialogBase(Context context, String message, ConfigItem bodyData, int positiveRes, int negativeRes, int neutralRes,
                            Runnable positiveAction, Runnable negativeAction, Runnable neutralAction) {
        super(context);
        View content = LayoutInflater.from(context).inflate(getLayoutId(), null);
        setView(content);
        TextView messageView = content.findViewById(ViewIds.message);
        if (messageView != null && StringUtils.isNotEmpty(message)) {
            messageView.setText(BaseUIUtil.htmlToSpanned(message));
        }
        setDescription(null);
        addButton(DialogInterface.BUTTON_POSITIVE, positiveRes, positiveAction);
        addButton(DialogInterface.BUTTON_NEGATIVE, negativeRes, negativeAction);
        addButton(DialogInterface.BUTTON_NEUTRAL, neutralRes, neutralAction);
        helper = new DialogViewHelper(content);
        if (bodyData != null) {
            helper.setData(bodyData);
        }
    }

    private void addButton(int which, int textRes, final Runnable action) {
        if (textRes != NO_BUTTON && textRes != 0) {
            setButton(which, ResourceStrings.getString(textRes), (d, w) -> {
                if (action != null) {
                    action.run();
                }
            });
        }
    }

    /**
     * The layout of the content; by default layoutResId().
     */
    public int getLayoutId() {
        return layoutResId();
    }

    public int layoutResId() {
        return LayoutIds.action_dialog;
    }

    /**
     * The view that subclasses fill with their own content.
     */
    public ViewGroup getContainerView() {
        return (ViewGroup) getContentView();
    }

    /**
     * Shows the text under the message; null or empty hides it.
     */
    public void setDescription(String description) {
        TextView view = getContentView().findViewById(ViewIds.description);
        if (view != null) {
            view.setVisibility(StringUtils.isNotEmpty(description) ? View.VISIBLE : View.GONE);
            view.setText(description);
        }
    }
}
