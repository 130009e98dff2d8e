package app.alerts;

import app.tagging.FieldTags;

/**
 * Switches an alert on or off on the server (the alert id and the wanted ACTIVE state).
 */
public class AlertStatusSetter extends AlertCommand {

    private Long m_alertId;
    private boolean m_active;

    public AlertStatusSetter() {
        super("AlertStatus");
        fields.add(new Field("alert id", FieldTags.ALERT_ID));
        fields.add(new Field("success", FieldTags.SUCCESS));
        fields.add(new Field("text", FieldTags.TEXT));
        fields.add(new Field("active", FieldTags.ACTIVE));
    }

    public void setStatus(Long alertId, boolean active, AlertListener listener) {
        m_alertId = alertId;
        m_active = active;
        send(ExitStrategyUiLogic.createStatusRequest(alertId, active), listener);
    }

    public void setAlertActive(Long alertId, boolean active, AlertListener listener) {
        setStatus(alertId, active, listener);
    }

    /** The alert of the last request. */
    public Long getAlertId() {
        return m_alertId;
    }

    /** The state the last request asked for; after a success the server's ACTIVE if it sent one. */
    public boolean isActive() {
        Boolean active = record == null ? null : FieldTags.ACTIVE.getBoolean(record);
        return active != null ? active.booleanValue() : m_active;
    }
}
