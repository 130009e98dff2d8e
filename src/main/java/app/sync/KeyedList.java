package app.sync;

import java.util.List;

/**
 * Holds a list together with its timestamp; the list is stored as given, not copied.
 */
public class KeyedList {
	
	public final long timestamp;
	
	public final List items;
	
	public KeyedList( long timestamp, List items ) {
		this.timestamp = timestamp;
		this.items = items;
	}

	public List getItems() {
		return items;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
