/*
 * Carries a CQE message's type and button text, passing its text and URL to the
 * UserApplicationContext constructor with null for the other arguments; requestPendingTasks builds
 * one for the bottom sheet or the pending popup.
 */
package cqe;

import db.UserApplicationContext;

public class CqeMessage extends UserApplicationContext {

    public final String buttonText;
    public final String type;

    public CqeMessage(final String type, final String text, final String url, final String buttonText) {
        super(text, null, null, null, url, null);
        this.type = type;
        this.buttonText = buttonText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getType() {
        return type; // Message type. E.g.: pending_portal_tasks
    }
}
