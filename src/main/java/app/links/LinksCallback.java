package app.links;

import java.util.List;
import java.util.Map;

/**
 * Receives the link map keyed by partition, or an error message.
 */
public interface LinksCallback {
	default void deliver(Map<String, List<LinkItem>> links) {
		onLinks(links);
	}

	default void onError(String message) {
		onFail(message);
	}

	/** The order screen's name for deliver. */
	default void onLinks(Map<String, List<LinkItem>> links) {
	}

	/** The order screen's name for onError. */
	default void onFail(String message) {
	}
}
