package app.sync;

import java.util.List;

/**
 * Holds a list together with its timestamps (a list too); the lists are stored as given, not copied.
 */
public class KeyedList {
	
	public final List timestamp;
	
	public final List items;
	
	public KeyedList( List timestamp, List items ) {
		this.timestamp = timestamp;
		this.items = items;
	}

	public List getItems() {
		return items;
	}

	public List getTimestamp() {
		return timestamp;
	}

}
