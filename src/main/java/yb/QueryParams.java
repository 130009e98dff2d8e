/*
 * Builds a two-entry map from alternating keys and values through Application2.ofEntries.
 */
package yb;

import app.Application2;

import java.util.AbstractMap;
import java.util.Map;

public abstract class QueryParams {
	public static Map of(Object k0, Object v0, Object k1, Object v1) {
		return Application2.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(k0, v0), new AbstractMap.SimpleEntry(k1, v1)});
	}
}
