package app.alerts;

import app.tagging.FieldTags;
import app.resources2.ResourceStrings;
import resources.ColorIds;
import utils.Logger2;

public class SendAlertCommand extends AlertCommand {
   	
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
    public void sendAlert(boolean checkLength, AllocationStateStore alertRequest, AlertListener listener) {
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

        ExitStrategyUiLogic req = ExitStrategyUiLogic.createSendRequest( alertRequest ); 
        super.send(req, listener);
    }

    /**
     * Read from the reply record.
     */
    public Long getAlertId() {
        return FieldTags.ALERT_ID.getLong( record );
    }
}
