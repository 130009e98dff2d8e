/*
 * Constructors inflate the layout and find the checkbox, message, detail and link views. The
 * checkbox is hidden when the dialog id is in suppressedIds while the subscription manager is
 * enabled. Each button set through setNegativeButton, setNeutralButton or setPositiveButton has
 * its action wrapped. A press first saves the acknowledgement if the box is checked, then hands
 * the action to DialogSuppressionStore.runOnDismiss and removes the dialog from the activity.
 * isSatisfied reads the saved suppression under the id text, which lets show run okAction instead
 * of showing.
 */
package ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.SubscriptionKeys;

import app.resources2.ResourceStrings;

import resources.LayoutIds;
import resources.ViewIds;

import text.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Dialog with a checkbox. If the checkbox is checked when a button is pressed, the choice is saved and later
 * calls to show() run the action instead of showing the dialog again.
 */
public class ConfirmDialog extends BaseDialog {

    public final CheckBox acknowledgeBox;
    public final TextView messageView;
    public final TextView detailView;
    public final LinkTextView linkView;
    public View contentView;
    public Runnable okAction;
    /**
     * While the subscription manager is enabled, the dialog ids listed here get no checkbox and
     * are never treated as satisfied.
     */
    public static final Set suppressedIds = new HashSet(Arrays.asList(Integer.valueOf(139), Integer.valueOf(164)));

    public ConfirmDialog(Activity activity, int dialogId) {
        this(activity, dialogId, true, false);
    }

    public ConfirmDialog(Activity activity, int dialogId, boolean visible, boolean checked) {
        this(activity, dialogId, visible, checked, null);
    }

    /** cancelable: whether back closes the dialog. */
    public ConfirmDialog(Activity activity, int dialogId, boolean visible, boolean checked, boolean cancelable) {
        // This reaches the title constructor with no title. That constructor ends with
        // setCancelable(false), so the requested flag must be applied after it returns.
        this(activity, dialogId, visible, checked, (String) null);
        setCancelable(cancelable);
    }

    public ConfirmDialog(Activity activity, int dialogId, boolean visible, boolean checked, String title) {
        super(activity, dialogId);
        contentView = getLayoutInflater().inflate(getLayoutId(), null);
        setView(contentView);
        acknowledgeBox = (CheckBox) contentView.findViewById(ViewIds.E8);
        // A suppressed id both hides the box and starts it unchecked, so its initial state cannot
        // lead saveIfChecked to save anything.
        boolean isSuppressed = isSuppressed(dialogId);
        acknowledgeBox.setVisibility(visible && !isSuppressed ? View.VISIBLE : View.GONE);
        acknowledgeBox.setChecked(checked && !isSuppressed);
        if (StringUtils.isNotEmpty(title)) {
            setTitle(title);
        }
        messageView = (TextView) contentView.findViewById(ViewIds.Kc);
        messageView.setMovementMethod(new LinkMovementMethod());
        // The default is not cancelable. The cancelable constructor and subclasses that want back
        // to close the dialog call setCancelable again after this.
        setCancelable(false);
        detailView = (TextView) contentView.findViewById(ViewIds.ga);
        linkView = (LinkTextView) contentView.findViewById(ViewIds.ea);
        // Once the dialog is shown, its window is resized to wrap its content.
        setOnShowListener(d -> sizeDialog(d));
    }
    
    public static void runNegative(Runnable cancelAction, DialogInterface d, int which) {
        cancelAction.run();
    }

    public static void runNeutral(Runnable helpAction, DialogInterface d, int which) {
        helpAction.run();
    }

    public static void runPositive(Runnable okAction, DialogInterface d, int which) {
        okAction.run();
    }

    /**
     * Records the reason as a subscription key and stores it in the user string map with an empty
     * value, flushing at once. When there is no user storage, only the key is added.
     */
    public static void acknowledge(String reason) {
        SubscriptionKeys.addKey(reason);
        PersistentStorage usp = UserPersistentStorage.getInstance();
        if (usp != null) {
            usp.getStringMap().put(reason, "");
            usp.flush();
        }
    }

    public int getLayoutId() {
        return LayoutIds.e3;
    }
    
    public void setOkAction(Runnable okAction) {
        this.okAction = okAction;
    }

    /**
     * Does nothing when the layout has no link view. A null click action leaves the text visible
     * but attaches no callback.
     */
    public void setLinkText(CharSequence linkText, Runnable onClickAction) {
        if (linkView != null) {
            linkView.setText(linkText, TextView.BufferType.SPANNABLE);
            linkView.setVisibility(View.VISIBLE);
            if (onClickAction != null) {
                linkView.linkClickCallback(onClickAction, false);
            }
        }
    }

    /**
     * Null or empty details hide the view and keep whatever text it held before.
     */
    public void setDetailText(CharSequence details) {
        boolean isEmpty = StringUtils.isEmpty(details);
        detailView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (!isEmpty) {
            detailView.setText(details);
        }
    }

    public void setMessageRes(int msgId) {
        setMessage(ResourceStrings.getString(msgId));
    }

    public void setMessage(String msg) {
        messageView.setText(BaseUIUtil.htmlToSpanned(msg));
    }

    public void setMessageText(String msg) {
        setMessage(msg);
    }

    /**
     * The content is set: the detail and link views show only when they were given text, and the
     * loading view only while showLoading asks for it.
     */
    public void setupDialog() {
        if (StringUtils.isEmpty(detailView.getText())) {
            detailView.setVisibility(View.GONE);
        }
        if (linkView != null && StringUtils.isEmpty(linkView.getText())) {
            linkView.setVisibility(View.GONE);
        }
        // The view under ViewIds.L7 is hidden only if showLoading has not stored it in
        // loadingView.
        View loading = contentView.findViewById(ViewIds.L7);
        if (loading != null && loadingView == null) {
            loading.setVisibility(View.GONE);
        }
    }

    public TextView messageView() {
        return messageView;
    }

    public void messageResource(int msgId) {
        setMessageRes(msgId);
    }

    public void positiveAction(String text, Runnable pendingAction) {
        setPositiveButton(text, pendingAction);
    }

    public void cancelAction(String text, Runnable pendingAction) {
        setNegativeButton(text, pendingAction);
    }

    public void negativeAction(String text, Runnable pendingAction) {
        setNegativeButton(text, pendingAction);
    }

    public void setNegativeButton(String text, Runnable pendingAction) {
        final Runnable action = wrapAction(pendingAction);
        // The listener runs the wrapped action rather than pendingAction, so every press goes
        // through finishWith.
        setButton(DialogInterface.BUTTON_NEGATIVE, text, (d, which) -> runNegative(action, d, which));
    }
    
    public void setNeutralButton(String text, Runnable pendingAction) {
        final Runnable action = wrapAction(pendingAction);
        setButton(DialogInterface.BUTTON_NEUTRAL, text, (d, which) -> runNeutral(action, d, which));
    }

    public void setPositiveButton(String text, Runnable pendingAction) {
        final Runnable action = wrapAction(pendingAction);
        setButton(DialogInterface.BUTTON_POSITIVE, text, (d, which) -> runPositive(action, d, which));
    }
    
    /**
     * A non-empty reason that OrderCancelResult.lookup knows is also acknowledged in user storage.
     * Every reason, empty or not, is then passed to DialogSuppressionStore.suppress.
     */
    public void saveAcknowledgement(String ignoreReason) {
        if (StringUtils.isNotEmpty(ignoreReason)) {
            if (OrderCancelResult.lookup(ignoreReason) != null) {
                ConfirmDialog.acknowledge(ignoreReason);
            } 
        } 
        DialogSuppressionStore.suppress(ignoreReason);
    }

    public void saveIfChecked() {
        if (acknowledgeBox.isChecked()) {
            // The reason is the dialog id as text; for example, dialog 42 saves under "42".
            saveAcknowledgement(getIdText());
        }  
    }

    @Override
    public Runnable getAction() {
        return okAction;
    }
    
    @Override
    public boolean isSatisfied() {
        // With subscriptions enabled, ids in suppressedIds are never satisfied. Otherwise the
        // result is whatever the suppression store holds for the id text.
        if (ConnectionController.getInstance().getSubscriptionManager().isEnabled()) {
            return !suppressedIds.contains(Integer.valueOf(dialogId)) && DialogSuppressionStore.isSuppressed(getIdText());
        } 
        return DialogSuppressionStore.isSuppressed(getIdText());
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    public Activity getActivity() {
        return activity;
    }

    public CheckBox getCheckBox() {
        return acknowledgeBox;
    }

    public final Runnable wrapAction(Runnable pendingAction) {
        // The returned runnable defers pendingAction until finishWith has saved any checked
        // choice.
        return () -> finishWith(pendingAction);
    }
    
    public String getIdText() {
        return String.valueOf(dialogId);
    }

    /**
     * The parameter shadows the field. The constructor passes the id it was given.
     */
    public final boolean isSuppressed(int dialogId) {
        if (ConnectionController.getInstance().getSubscriptionManager().isEnabled()) {
            return suppressedIds.contains(Integer.valueOf(dialogId));
        } 
        return false;
    }

    /** Shows the dialog (or runs its action when already satisfied). */
    public void display() {
        show();
    }

    /** Shows the loading view while the message's request runs. */
    public void showProgress() {
        showLoading();
    }

    /**
     * Does nothing when showLoading never ran, because loadingView is then null.
     */
    public void hideProgress() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /** The request failed: the loading view goes and the error shows under the message. */
    public void showError(String error) {
        hideProgress();
        setDetailText(error);
    }

    public TextView getMessageView() {
        return messageView;
    }
    
    public final void finishWith(Runnable pendingAction) {
        // The acknowledgement is saved before the action is handed to runOnDismiss. removeDialog
        // then drops the activity's managed instance for dialogId.
        saveIfChecked();
        DialogSuppressionStore.runOnDismiss(pendingAction);
        activity.removeDialog(dialogId);
    }

    public final void sizeDialog(DialogInterface d) {
        Window window = getWindow();
        // Both dimensions wrap content, so the window takes the size of the inflated layout.
        window.setLayout(LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT);
    }
}
