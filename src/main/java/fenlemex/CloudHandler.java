/*
 * Passes ResponseHandler callbacks on to a delegate. An error message goes straight to showError,
 * a failure without a message shows the generic error string, and each response goes to
 * handleResponse with its JSON and message. CloudHandlerImpl behaves the same and also implements
 * Subscriber.
 */
package fenlemex;

import org.json.JSONObject;

import handlers.ResponseHandler;
import handlers.Subscriber;
import resources.AppStrings;
import messages.FixMessage;

public class CloudHandler extends ResponseHandler {

	public final CloudHandlerDelegate delegate;

	public CloudHandler( CloudHandlerDelegate delegate ) {
		this.delegate = delegate;
	}

	@Override
	public void onError( String msg ) {
		delegate.showError( msg );
	}

	@Override
	public void onFailure() {
		delegate.showError( AppStrings.getString( AppStrings.genericError ) );
	}

	@Override
	public void onResponse( JSONObject resp, FixMessage fixMessage ) {
		delegate.handleResponse( resp, fixMessage );
	}

	public interface CloudHandlerDelegate {

		void showError( String errorMsg );

		void handleResponse( JSONObject resp, FixMessage fixMessage );
	}

	public static class CloudHandlerImpl extends CloudHandler implements Subscriber {

		public CloudHandlerImpl( CloudHandlerDelegate delegate ) {
			super( delegate );
		}
	}
}
