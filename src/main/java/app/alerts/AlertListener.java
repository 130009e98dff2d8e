/*
 * Callback given to alert commands, with separate methods for success and failure.
 */
package app.alerts;

public interface AlertListener {

	public abstract void onSuccess();

	public abstract void onFailure();
	
}
