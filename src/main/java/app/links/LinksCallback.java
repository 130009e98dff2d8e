package app.links;

import java.util.List;
import java.util.Map;

/**
 * Receives the link map keyed by partition, or an error message.
 */
public interface LinksCallback {
	void deliver(Map<String, List<LinkItem>> links);

	void onError(String message);
}
