package app.alerts;

import app.tagging.FieldTags;
import app.resources2.ResourceStrings;
import resources.ColorIds;
import utils.Logger2;

public class SendAlertCommand extends AlertCommand {

    /** The id of the alert last sent (null for a new alert). */
    private Long m_sentAlertId;
   	
    public SendAlertCommand() {
        super("SendAlert");
        fields.add(new Field("alert id", FieldTags.ALERT_ID));
        fields.add(new Field("success", FieldTags.SUCCESS));
        fields.add(new Field("text", FieldTags.TEXT ));
        fields.add(new Field("status", FieldTags.STATUS));
    }

    /**
     * Truncation only happens when checkLength is true. The name must then be non-null.
     */
    public void sendAlert(boolean checkLength, Alert alertRequest, AlertListener listener) {
        alertRequest.setTruncateEnabled( checkLength );
        
        String alertName = alertRequest.getName();
        int maxLength = ResourceStrings.getMaxLength( ColorIds.ALERT_NAME_MAX_LENGTH );
        if (checkLength && alertName.length() > maxLength) {
            // The name is cut to one less than the limit. With a limit of 40, a 50-character name
            // keeps 39 characters.
            maxLength--;
            alertRequest.setName( alertName.substring( 0, maxLength ) );
           Logger2.log("Alert name is too long - cutting off the end" );
        }

        m_sentAlertId = alertRequest.getId();
        ExitStrategyUiLogic req = ExitStrategyUiLogic.createSendRequest( alertRequest ); 
        super.send(req, listener);
    }

    /**
     * Read from the reply record.
     */
    public Long getAlertId() {
        return record == null ? null : FieldTags.ALERT_ID.getLong( record );
    }

    /**
     * The id of the saved alert: the one the reply names (a new alert's new id), else the id of
     * the alert that was sent.
     */
    public Long getResult() {
        Long id = getAlertId();
        return id != null ? id : m_sentAlertId;
    }
}
