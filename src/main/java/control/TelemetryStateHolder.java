/*
 * Lazily creates one shared holder of an untyped entries list. It uses double-checked locking on a
 * volatile field, so concurrent first calls to getInstance agree on one instance.
 */
package control;

import java.util.ArrayList;
import java.util.List;

public class TelemetryStateHolder {
  public static final Object lock = new Object();
  public static volatile TelemetryStateHolder instance;

  public List entries = new ArrayList<>();

  public static TelemetryStateHolder getInstance() {
    // Reading the volatile field once into a local skips the lock after the holder exists.
    TelemetryStateHolder res = instance;
    if (res != null) {
      return res;
    }
    synchronized (lock) {
      if (instance == null) {
        instance = new TelemetryStateHolder();
      }
    }
    return instance;
  }

  public void clearEntries() {
    entries.clear();
  }
}
