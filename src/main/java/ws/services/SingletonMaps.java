/*
 * Builds a one-entry map by wrapping the key and value in a Map.Entry array for
 * Application2.ofEntries.
 */
package ws.services;

import java.util.AbstractMap;
import java.util.Map;

import app.Application2;

public abstract class SingletonMaps {
	public static Map singletonMap(Object k, Object v) {
		return Application2.ofEntries(new Map.Entry[] { new AbstractMap.SimpleEntry<>(k, v) });
	}
}
