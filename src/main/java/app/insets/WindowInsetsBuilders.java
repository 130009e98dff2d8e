/*
 * Static helper that returns a new platform WindowInsets.Builder on each call.
 */
package app.insets;

import android.view.WindowInsets;

abstract public class WindowInsetsBuilders {

  public static WindowInsets.Builder newBuilder() {
    return new WindowInsets.Builder();
  }
  
}
