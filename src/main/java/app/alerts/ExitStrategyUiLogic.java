package app.alerts;

import app.tagging.FieldTags;
import messages.BaseRequest;

/**
 * The alert requests: save an alert (new without an id, changed with one), delete one, switch one
 * on or off, and subscribe to the alerts of an account (an empty account id unsubscribes).
 * Replies carry ALERT_ID, SUCCESS and TEXT (the error text of a failure), see {@link AlertCommand}.
 */
public class ExitStrategyUiLogic extends BaseRequest {

    public static final String SEND_ALERT = "AlertSend";
    public static final String DELETE_ALERT = "AlertDelete";
    public static final String ALERT_STATUS = "AlertStatus";
    public static final String ALERTS = "Alerts";

    /** Replies to the alert commands are awaited this long. */
    public static final long TIMEOUT_MS = 30000L;

    public ExitStrategyUiLogic(String type) {
        super(type);
        setTimeout(TIMEOUT_MS);
    }

    public static ExitStrategyUiLogic createSendRequest(Alert alert) {
        ExitStrategyUiLogic request = new ExitStrategyUiLogic(SEND_ALERT);
        AlertFields.writeTo(alert, request);
        return request;
    }

    /**
     * @param askConfirmation true when the server should ask before deleting
     *                        (CONFIRMATION_REQUIRED); the app's own deletes pass false
     */
    public static ExitStrategyUiLogic createDeleteRequest(Long alertId, boolean askConfirmation) {
        ExitStrategyUiLogic request = new ExitStrategyUiLogic(DELETE_ALERT);
        request.addField(FieldTags.ALERT_ID.create(alertId));
        request.addField(FieldTags.CONFIRMATION_REQUIRED.create(Boolean.valueOf(askConfirmation)));
        return request;
    }

    public static ExitStrategyUiLogic createStatusRequest(Long alertId, boolean active) {
        ExitStrategyUiLogic request = new ExitStrategyUiLogic(ALERT_STATUS);
        request.addField(FieldTags.ALERT_ID.create(alertId));
        request.addField(FieldTags.ACTIVE.create(Boolean.valueOf(active)));
        return request;
    }

    /** The alerts of the account; an empty id ends the subscription. No timeout: updates keep coming. */
    public static ExitStrategyUiLogic createAlertsRequest(String accountId) {
        ExitStrategyUiLogic request = new ExitStrategyUiLogic(ALERTS);
        request.setTimeout(0);
        request.addField(FieldTags.ACCOUNT.create(accountId == null ? "" : accountId));
        return request;
    }
}
