/*
 * Shows prompts queued in PendingQueue one at a time as dialog 60. create builds a dialog for the
 * prompt at the head of the queue. Accepting, by the accept action or a link click, removes that
 * head and closes the dialog. If more prompts remain, it posts a request to show dialog 60 again,
 * which builds a dialog for the next prompt.
 */
package app.quotes;

import android.app.Activity;
import android.app.Dialog;

import atws.shared.ui.AbstractOrderDialog;
import atws.shared.ui.component.LinkTextView;

import app.contracts.PromptMessage;

import app.marketdata.PendingQueue;

import utils.Logger2;

public class FutureRollDialog extends AbstractOrderDialog {
    public FutureRollDialog(Activity a, PromptMessage prompt) {
        super(a, 60, prompt, false);
        Runnable act = new Runnable() {
            @Override
            public void run() {
                FutureRollDialog.this.onAccepted(getOwnerActivity());
            }
        };
        // A link click in either text view counts as acceptance of the prompt.
        if (this.linkTextView instanceof LinkTextView) {
            this.linkTextView.linkClickCallback(act, false);
        }
        if (this.textView instanceof LinkTextView) {
            ((LinkTextView) this.textView).linkClickCallback(act, false);
        }
    }

    @Override
    public void onAccepted(Activity a) {
        // True when prompts remain after the head is removed.
        boolean hasMore = PendingQueue.getInstance().removeHead();
        Logger2.log("FutureRollDialog.onFutRollOk() haveMore=" + hasMore);
        a.removeDialog(60);
        if (hasMore) {
            // The show runs in a later message on the UI thread, after removeDialog has returned.
            a.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    Logger2.log("  show more FutRollDialog");
                    a.showDialog(60);
                }
            });
        }
    }

    public static Dialog create(Activity a) {
        Logger2.log("FutureRollDialog.create() activity=" + a);
        PromptMessage prompt = PendingQueue.getInstance().peek();
        if (prompt != null) {
            return new FutureRollDialog(a, prompt);
        }
        // With an empty queue nothing is built, and the caller receives null.
        Logger2.err("Prompt Message is null");
        return null;
    }
}
