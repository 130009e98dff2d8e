/*
 * Alert-style dialogs that inflate one message layout and wrap it in a DialogViewHelper. The
 * activity constructor stores the title, message and flags and lets callers attach up to three
 * buttons, but applies the text only in build. The context constructor sets the html body and the
 * buttons at once. The static factories choose captions and actions, and createWithActions turns
 * an order failure's reject options into buttons that start login with the option's action. Every
 * button handler dismisses first, then runs the button's action and then any pending action.
 */
package ui.dialog;

import cqe.ConfigItem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.app.ActivityAwareDialog;
import atws.shared.app.AppController;

import app.resources2.ResourceStrings;

import orders.OrderFailResponse;
import orders.OrderFailResponse.RejectOption;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import java.util.List;

import text.StringUtils;

public class MessageDialog extends ActivityAwareDialog {

    public final DialogViewHelper helper;
    public TextView body;
    public int dialogId;
    public boolean linksClickable;
    public boolean htmlMessage;
    public String title;
    public CharSequence message;
    /**
     * Only the activity constructor installs the cancel listener that reads this field. Null means
     * cancelling does nothing extra.
     */
    public Runnable onCancelRunnable;

    /**
     * A message dialog of up to three buttons (top, middle, bottom), set before build(); the id
     * names it to its activity. Cancelling runs the cancel runnable.
     */
    public MessageDialog(Activity activity, int dialogId, boolean linksClickable, boolean htmlMessage, String title) {
        super(activity);
        setCancelable(true);
        ViewGroup v = (ViewGroup) LayoutInflater.from(activity).inflate(LayoutIds.E, null);
        setView(v);
        helper = new DialogViewHelper(v);
        body = (TextView) v.findViewById(ViewIds.m8);
        this.dialogId = dialogId;
        this.linksClickable = linksClickable;
        this.htmlMessage = htmlMessage;
        this.title = title;
        // The listener reads the field at cancel time, so setOnCancelRunnable may be called after
        // construction.
        setOnCancelListener(d -> {
            if (onCancelRunnable != null) {
                onCancelRunnable.run();
            }
        });
    }

    public Activity getActivity() {
        return getOwnerActivity();
    }

    public void setOnCancelRunnable(Runnable onCancel) {
        onCancelRunnable = onCancel;
    }

    public void setMessage(int messageId) {
        // This only stores the string; build is what puts it on the body.
        message = ResourceStrings.getString(messageId);
    }

    public void setTopButton(String caption, Runnable action) {
        // The top and middle buttons use the positive handler and the bottom button uses the
        // negative one. None of them carries a pending action.
        setButton(DialogInterface.BUTTON_POSITIVE, caption, (d, w) -> onPositive(action, null, d, w));
    }

    public void setMiddleButton(String caption, Runnable action) {
        setButton(DialogInterface.BUTTON_NEUTRAL, caption, (d, w) -> onPositive(action, null, d, w));
    }

    public void setBottomButton(String caption, Runnable action) {
        setButton(DialogInterface.BUTTON_NEGATIVE, caption, (d, w) -> onNegative(action, null, d, w));
    }

    /** Puts the title and the message (as html where asked, links clickable where asked) on the dialog. */
    public void build() {
        setTitle(title);
        // A null body or null message leaves the body untouched, though the title is still set.
        if (body != null && message != null) {
            body.setText(htmlMessage ? Html.fromHtml(message.toString()) : message);
            if (linksClickable) {
                body.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            }
        }
    }

    public MessageDialog(Context context, final String message, ConfigItem bodyData, final Runnable pendingAction, final String caption, final Runnable sharedAction,
            final String cancelCaption, final Runnable sharedActionCancel) {
        // Everything is set up at once here. The message is always parsed as html. An empty
        // caption falls back to the StringIds.Jh string. The neutral button appears only for a
        // non-empty cancel caption and runs the cancel action and then pendingAction.
        super(context);
        setCancelable(true);
        ViewGroup v = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.E, null);
        setView(v);
        helper = new DialogViewHelper(v);
        TextView body = (TextView) v.findViewById(ViewIds.m8);
        body.setText(Html.fromHtml(message));
        if (StringUtils.isEmpty(caption)) {
            setButton(DialogInterface.BUTTON_POSITIVE, ResourceStrings.getString(StringIds.Jh), (d, w) -> onPositive(sharedAction, pendingAction, d, w));
        } else {
            setButton(DialogInterface.BUTTON_POSITIVE, caption, (d, w) -> onPositive(sharedAction, pendingAction, d, w));
        }
        if (StringUtils.isNotEmpty(cancelCaption)) {
            setButton(DialogInterface.BUTTON_NEUTRAL, cancelCaption, (d, w) -> onNegative(sharedActionCancel, pendingAction, d, w));
        }
        helper.setData(bodyData);
    }

    public static MessageDialog create(Context context, String message, ConfigItem bodyData, Runnable pendingAction, String caption, Runnable action, String cancelCaption, Runnable cancelAction) {
        return new MessageDialog(context, message, bodyData, pendingAction, caption, action, cancelCaption, cancelAction);
    }

    public static MessageDialog createSimple(Context activity, String errorMsg, ConfigItem xmlData, Runnable pendingAction) {
        // Gives a single positive button with the StringIds.Jh caption and no action of its own,
        // so a press only dismisses and runs pendingAction.
        return new MessageDialog(activity, errorMsg, xmlData, pendingAction, ResourceStrings.getString(StringIds.Jh), null, null, null);
    }
    
    /**
     * Creates a message dialog whose buttons come from the reject options of the response.
     */
    public static MessageDialog createWithActions(Context activity, String msg, ConfigItem body, Runnable pendingAction, OrderFailResponse resp) {
        String positiveCaption = null;
        Runnable positiveAction = null;
        String negativeCaption = null;
        Runnable negativeAction = null;
        // A null response, or one without reject options, falls back to the simple dialog.
        if (resp == null || resp.getRejectOptions().isEmpty()) {
            return createSimple(activity, msg, body, pendingAction);
        }
        List rejectOptions = resp.getRejectOptions();
        // One option becomes the positive button. With two options, the first goes on the neutral
        // button through create's cancel slot and the second on the positive button. An option
        // with an empty action gets a button with no action. Three or more options leave every
        // caption null, so create gives the default positive caption and no neutral button.
        if (rejectOptions.size() == 1) {
            RejectOption ro = (RejectOption) rejectOptions.get(0);
            positiveCaption = ro.getCaption();
            positiveAction = StringUtils.isNotEmpty(ro.getAction()) ? () -> { performSingleAction(ro); } : null;
        } else if (rejectOptions.size() == 2) {
            RejectOption ro = (RejectOption) rejectOptions.get(0);
            negativeCaption = ro.getCaption();
            negativeAction = StringUtils.isNotEmpty(ro.getAction()) ? () -> { performFirstAction(ro); } : null;
            RejectOption secondOption = (RejectOption) rejectOptions.get(1);
            positiveCaption = secondOption.getCaption();
            positiveAction = StringUtils.isNotEmpty(secondOption.getAction()) ? () -> { performSecondAction(secondOption); } : null;
        }
        return create(activity, msg, body, pendingAction, positiveCaption, positiveAction, negativeCaption, negativeAction);
    }
    
    public static void performSingleAction(RejectOption ro) {
        // Starts login with the option's action string.
        AppController.getInstance().startLogin(ro.getAction());
    }
    
    public static void performFirstAction(RejectOption ro) {
        AppController.getInstance().startLogin(ro.getAction());
    }
    
    public static void performSecondAction(RejectOption ro) {
        AppController.getInstance().startLogin(ro.getAction());
    }
    
    public final void onPositive(Runnable buttonAction, final Runnable pendingAction, DialogInterface d, int w) {
        // The dialog is dismissed before the button action runs, then the pending action runs;
        // either action may be null.
        dismiss();
        if (buttonAction != null) {
            buttonAction.run();
        }
        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    public final void onNegative(Runnable buttonAction, final Runnable pendingAction,  DialogInterface d, int w) {
        dismiss();
        if (buttonAction != null) {
            buttonAction.run();
        }
        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    public void refresh() {
        helper.refresh();
    }

    public void setData(ConfigItem data) {
        helper.setData(data);
    }
}
