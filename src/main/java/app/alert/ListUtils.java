/*
 * Wraps a single object in an unmodifiable list built from a one-element array.
 */
package app.alert;

import java.util.List;

import app.counters.UnmodifiableLists;

public abstract class ListUtils {
  public static List singletonList(Object object) {
    return UnmodifiableLists.unmodifiableList(new Object[] {object});
  }
}
