/*
 * Sends a delete request for one alert id and declares the reply fields the parent command reads:
 * alert id, success flag and text.
 */
package app.alerts;

import app.tagging.FieldTags;

public class DeleteAlertCommand extends AlertCommand {

	public DeleteAlertCommand() {
		super("AlertDelete");
		fields.add(new Field("alert id", FieldTags.ALERT_ID));
		fields.add(new Field("success", FieldTags.SUCCESS));
		fields.add(new Field("text", FieldTags.TEXT ));
	}

	public void deleteAlert(Long alertId, AlertListener listener) {
		ExitStrategyUiLogic req = ExitStrategyUiLogic.createDeleteRequest(alertId, false);
		super.send(req, listener);
	}
	
	
}
