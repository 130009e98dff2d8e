package atws.shared.app;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Host able to show fullscreen dialog
 */
public interface FullscreenDialogHost {
  /**
   * Implementations decide how the given fragment is shown fullscreen.
   */
  void showFullscreenDialog(AppCompatDialogFragment dialogFragment);
}
