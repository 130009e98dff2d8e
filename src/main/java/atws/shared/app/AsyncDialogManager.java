/*
 * Queues asynchronous messages and shows them one dialog at a time on the current activity.
 * onMessage filters each message through the shown-times map and the suppression store, adds it to
 * the pending list and posts a refresh to the UI thread. The refresh runs updateDialog, which
 * takes the newest pending message and, if needed, starts its request. It then merges important
 * messages into the open dialog, updates it with the request result, or replaces it. Closing a
 * dialog removes its messages from pending and records or clears their shown times. All four
 * collections are guarded by locking on the pending list.
 */
package atws.shared.app;

import android.app.Activity;
import android.widget.TextView;

import atws.activity.base.ActivityUiHost;
import atws.shared.util.BaseUIUtil;
import cqe.CqeManager;
import db.AsyncMessage;
import ui.dialog.ConfirmDialog;
import ui.dialog.DialogSuppressionStore;
import dialogs.SubscriptionMessages;
import notifications.DialogHandler;
import requests.RequestCallback;
import resources.StringIds;
import app.resources2.ResourceStrings;
import text.StringUtils;
import utils.HtmlText;
import utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import subscription.SubscriptionEntry;

/**
 * Manages dialogs for asynchronous messages.
 */
public class AsyncDialogManager implements DialogHandler {

    public static boolean logEnabled = true;

    public final AppHost appHost;
    public AsyncMsgDialog dialog;
    public final List<AsyncMessage> pending = new ArrayList<AsyncMessage>();
    /**
     * Maps message id to -1 while a non-updatable message is pending or on screen, or to the close
     * time of a suppressible one.
     */
    public final Map<String, Long> shownTimes = new HashMap<String, Long>();
    public final Map<String, AsyncMessage> pendingById = new HashMap<String, AsyncMessage>();
    /**
     * One request callback per message id, so each id triggers its request only once until its
     * entry is removed.
     */
    public final Map<String, RequestCallback> dialogsById = new HashMap<String, RequestCallback>();
    
    public AsyncDialogManager(AppHost appHost) {
        this.appHost = appHost;
    }

    @Override
    public void onMessage(AsyncMessage msg) {
        String id = msg.getId();
        Logger2.log("AsyncMsg received, id=" + id, logEnabled);
        boolean shown;

        synchronized (pending) {
            // Expired close times are pruned first, so they no longer count in shouldShow.
            pruneShown();
            shown = shouldShow(msg);
            if (shown) {
                pending.add(msg);

                if (!msg.isUpdatable()) {
                    // The -1 marker makes shouldShow reject any further message with this id until
                    // the dialog holding it is closed.
                    shownTimes.put(id, -1L);
                } else {
                    // An updatable message replaces its earlier pending version. Dropping the old
                    // callback makes updateDialog issue a fresh request for the new content.
                    AsyncMessage prev = pendingById.get(id);
                    if (prev != null) {
                        pending.remove(prev);
                        dialogsById.remove(id);
                    }
                    pendingById.put(id, msg);
                }
            }
        }
        if (shown) {
            scheduleRefresh();
            Logger2.log("AsyncMsg shown, id=" + id, logEnabled);
        } else {
            Logger2.log("AsyncMsg not shown, id=" + id, logEnabled);
        }
    }

    @Override
    public AsyncMsgDialog getDialog() {
        return this.dialog;
    }

    @Override
    public void clear() {
        synchronized (pending) {
            pending.clear();
            shownTimes.clear();
            pendingById.clear();
            dialogsById.clear();
        }
        // With pending now empty, the refresh dismisses any open dialog.
        scheduleRefresh();
    }

    @Override
    public void dismissDialog(Activity a) {
        // Uses the same dialog id passed to ConfirmDialog in the AsyncMsgDialog constructor.
        a.removeDialog(39);
        dialog = null;
    }

    @Override
    public void updateDialog(Activity a) {
        // Only hosts that allow async dialog recreation get any update; other activities leave the
        // dialog and queue untouched.
        if (a instanceof ActivityUiHost && ((ActivityUiHost) a).allowAsyncDialogRecreate()) {
            AsyncMessage newest = null;
            RequestCallback newestForUpdate = null;
            List<AsyncMessage> important = new ArrayList<AsyncMessage>();
            synchronized (pending) {
                if (pending.size() > 0) {
                    newest = pending.get(pending.size() - 1);
                }
                // Important messages are gathered only when the open dialog or the newest message
                // is important, because only then can they be merged.
                if ( (dialog != null && dialog.firstIsImportant()) || (newest != null && newest.isImportant()) ) {
                    for ( AsyncMessage msg : pending ) {
                        if ( msg.isImportant() ) {
                            important.add(msg);
                        }
                    }
                }
                if ( newest != null && newest.needsRequest()) {
                    String id = newest.getId();
                    newestForUpdate = dialogsById.get(id);
                    if (newestForUpdate == null) {
                        // The callback schedules another refresh when it completes, so this method
                        // runs again and applies the result through applyPending.
                        newestForUpdate = new RequestCallback( () -> scheduleRefresh() );
                        dialogsById.put(id, newestForUpdate);
                        CqeManager.getInstance().request(a, newest.getRequest(), null, null, newest.getRequestParams(), newestForUpdate);
                    }
                }
            }

            if (newest == null) {
                if (dialog != null) {
                    dismissDialog(a);
                }
                return;
            }
            // Both important, so the open dialog absorbs the new important messages instead of
            // being replaced.
            if ( dialog != null && dialog.firstIsImportant() && newest.isImportant() ) {
                dialog.addMessages(important);
                return;
            }
            // A dialog waiting on a request for the newest message is updated in place with its result.
            if (dialog != null && dialog.firstNeedsRequest() && newest.needsRequest() && dialog.m_messages.contains(newest)) {
                applyPending(newestForUpdate);
                return;
            }

            // The newest message is already on screen and needs nothing else.
            if (dialog != null && dialog.m_messages.contains(newest)) {
                return;
            }

            dismissDialog(a);
            // Example: pending holds important A then important B and no dialog is open. B is
            // shown, then addMessages([A, B]) adds A, giving messages [B, A] and the text "B", a
            // blank line, then "A".
            showDialog(a, newest);
            // newestForUpdate is non-null here, because it was set under the lock whenever newest
            // needs a request.
            if (newest.needsRequest()) {
                applyPending(newestForUpdate);
            } else {
                dialog.addMessages(important);
            }
        }
    }

    public final void scheduleRefresh() {
        // Runs on the UI thread because updateDialog creates and dismisses dialogs.
        appHost.postToUi( () -> refreshIfVisible() );
    }

    public final void refreshIfVisible() {
        // Nothing is shown without an activity or while the app listener is inactive; the messages
        // stay pending for a later refresh.
        boolean active = appHost.activity() != null && control.ConnectionController.getInstance().getAppListener().isActive();
        if( !active ) {
            return;
        }

        updateDialog(appHost.activity());
    }

    /**
     * Returns false for a suppressible message whose id is in the suppression store. Otherwise it
     * returns true when the id has no entry. When an entry exists, it returns true only for a
     * suppressible message whose entry is not -1. A -1 entry therefore blocks the id, and a close
     * time blocks only a non-suppressible message.
     */
    public final boolean shouldShow(AsyncMessage m) {
        String id = m.getId();
        if (!m.isSuppressible() || !DialogSuppressionStore.isSuppressed(id)) {
            Long rs = shownTimes.get(id);
            return rs == null || m.isSuppressible() && rs != -1L;
        }
        return false;
    }

    /**
     * Ids are collected first and removed afterwards, since removing from the map while iterating
     * its key set would throw ConcurrentModificationException. Example: at now, an entry of
     * now-6000 is removed, an entry of now-3000 is kept, and -1 is never removed.
     */
    public final void pruneShown() {
        Set<String> ids = shownTimes.keySet();
        List<String> toRemove = new ArrayList<String>();

        long now = System.currentTimeMillis();
        for (String id : ids) {
            Long ms = shownTimes.get(id);
            if (ms != null && ms != -1 && (now - ms > 5000)) {
                toRemove.add(id);
            }
        }
        for (String id : toRemove) {
            shownTimes.remove(id);
        }
    }

    public final void showDialog(Activity a, AsyncMessage m) {
        dialog = new AsyncMsgDialog(a, m);
        dialog.display();
        dialog.fitWidth();
    }

    /**
     * The parameter named pending is the request callback, not the message list. While the request
     * is still running, neither branch applies and the progress indicator stays up.
     */
    public final void applyPending(RequestCallback pending) {
        if (pending.isSucceeded()) {
            dialog.hideProgress();
            return;
        }
        if (pending.getError() != null) {
            dialog.showError(pending.getError());
        }
    }

    /**
     * Holds one or more messages with the same dialog id; its first message decides whether later
     * messages can merge into it.
     */
    public class AsyncMsgDialog extends ConfirmDialog {

        public final List<AsyncMessage> m_messages = new ArrayList<AsyncMessage>();;

        public AsyncMsgDialog(final Activity a, AsyncMessage message) {
            // The suppress checkbox is offered only for suppressible messages. It starts checked
            // only when the message supplies a non-null default.
            super(a, 39, message.isSuppressible(), message.isSuppressible() && message.getSuppressDefault() != null ? message.getSuppressDefault() : false, message.isCancelable());
            m_messages.add(message);

            String id = message.getId();
            String text = message.getText();
            // A subscription entry found for the id overrides the message text, and HTML text is
            // then reduced to plain text.
            if (StringUtils.isNotEmpty(id)) {
                SubscriptionEntry entry = SubscriptionMessages.find(id);
                if (entry != null) {
                    text = entry.getText();
                }
            }
            if (text.startsWith("<html>")) {
                text = HtmlText.toPlainText(text);
            }
            setMessage(text);

            // Shared by the button and the link. It releases every message this dialog holds, so
            // updatable and non-suppressible ids can be shown again. Suppressible, non-updatable
            // ids are stamped with the close time.
            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    final long now = System.currentTimeMillis();
                    synchronized (pending) {
                        for (AsyncMessage msg : m_messages) {
                            final String id = msg.getId();
                            pending.remove(msg);
                            dialogsById.remove(id);
                            if (msg.isSuppressible() && !msg.isUpdatable()) {
                                shownTimes.put(id, now);
                            } else {
                                shownTimes.remove(id);
                            }
                        }
                    }
                    for( AsyncMessage msg : m_messages) {
                        Logger2.log("AsyncMsg closed, id=" + msg.getId(), logEnabled);
                    }
                    m_messages.clear();

                    AsyncDialogManager.this.dismissDialog(a);
                    // The refresh lets the next pending message, if any, appear after this dialog
                    // is dismissed.
                    BaseTwsPlatform.post(() -> scheduleRefresh());
                }
            };

            String buttonText = message.getButtonText();
            if ( !StringUtils.isNotEmpty(buttonText) ) {
                buttonText = "Ok";
            }
            setNegativeButton(buttonText, action);
            if (StringUtils.isNotEmpty(message.getLinkUrl())) {
                // The link text comes from a resource template wrapped in an anchor to the
                // message's link URL, and it closes the dialog like the button.
                setLinkText(BaseUIUtil.htmlToSpanned(ResourceStrings.format(StringIds.linkTemplate,
                        "<a href=\"" + message.getLinkUrl() + "\">", "</a>")), action);
            }
            if (message.needsRequest()) {
                showProgress();
            }
        }

        @Override
        public void saveAcknowledgement(String id) {
            // "NO_ID" comes from getIdText when the dialog cannot be closed as a single
            // suppressible message, so merged dialogs never persist suppression.
            if (!"NO_ID".equals(id)) {
                ConfirmDialog.acknowledge(id);
                DialogSuppressionStore.suppress(id);
            }
        }

        @Override
        public void saveIfChecked() {
            if (isSingleClosable())
                super.saveIfChecked();
        }

        /**
         * Does nothing unless the first message is important. Otherwise it appends important
         * messages not yet held and rebuilds the text from each message's getText, separated by a
         * blank line.
         */
        public void addMessages(List<AsyncMessage> newMsgs) {
            if ( firstIsImportant() ) {
                for ( AsyncMessage m : newMsgs ) {
                    if ( m.isImportant() && !m_messages.contains(m)) {
                        m_messages.add(m);
                    }
                }
                if ( !m_messages.isEmpty()) {
                    StringBuilder sb = new StringBuilder(m_messages.get(0).getText());
                    for( int i = 1; i < m_messages.size(); i++ ) {
                        sb.append("\n\n");
                        sb.append(m_messages.get(i).getText());
                    }
                    setMessage(sb.toString());
                    fitWidth();
                }
            }
        }

        public boolean firstNeedsRequest() {
            return !m_messages.isEmpty() && m_messages.get(0).needsRequest();
        }

        public boolean firstIsImportant() {
            return !m_messages.isEmpty() && m_messages.get(0).isImportant();
        }

        public boolean isSingleClosable() {
            return m_messages.size() == 1 && m_messages.get(0).isSuppressible();
        }

        /**
         * Measures every line of the current text with the view's paint and resizes the dialog to
         * the widest line in pixels.
         */
        public void fitWidth() {
            TextView msg = getMessageView();
            int maxWidth = 0;
            String [] lines = msg.getText().toString().split("\n");
            for ( String line : lines ) {
                float textWidth = msg.getPaint().measureText(line);
                maxWidth = Math.max((int)textWidth, maxWidth);
            }
            BaseUIUtil.resizeDialogWidth(this, maxWidth);
        }

        @Override
        public boolean isSatisfied() {
            // A merged or non-suppressible dialog is never satisfied, whatever the base checks
            // report.
            return isSingleClosable() && super.isSatisfied();
        }

        @Override
        public String getIdText() {
            if ( isSingleClosable() ) {
                return m_messages.get(0).getId();
            }
            return "NO_ID";
        }
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
