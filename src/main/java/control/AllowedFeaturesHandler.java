/*
 * Copies the allowed-features, server-preference and server-sorting fields of a message into the
 * connection controller's subscription manager, then logs the allowed-features value.
 */
package control;

import app.tagging.FieldTags;
import messages.FixMessage;
import utils.Logger2;

/**
 * Reads the allowed features from a message and passes them on.
 */
public abstract class AllowedFeaturesHandler {

	public static void publishAllowedFeatures(FixMessage message) {

		String val = FieldTags.ALLOWED_FEATURES.getValue(message.getFields());
		ConnectionController controller = ConnectionController.getInstance();
		// handleRedirect gets the raw allowed-features text, unparsed; the same value is logged
		// below.
		controller.getSubscriptionManager().handleRedirect(val);
		controller.getSubscriptionManager().setServerPreference(FieldTags.SERVER_PREFERENCE.getValue(message.getFields()));
		controller.getSubscriptionManager().setServerSortingFlag(FieldTags.SERVER_SORTING.getValue(message.getFields()));

		Logger2.log("AllowedFeaturesUpdated:" + val, true);
	}

}
