package app.links;

import java.util.Map;

/**
 * Receives the link map keyed by partition, or an error message.
 */
public interface LinksCallback {
	void deliver(Map links);

	void onError(String message);
}
