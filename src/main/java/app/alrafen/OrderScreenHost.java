package app.alrafen;

import android.app.Activity;
import android.content.Intent;

public interface OrderScreenHost {
  // Whether the screen should be closed when an error is reported.
  default boolean closeScreenWhenError() {
    // Defaults to closing; implementations override it to keep the screen open after an error.
    return true;
  }

  Activity getActivity();

  void openJaltaVio();

  void startActivityRWMode(Intent intent);

  Intent getIntent();

  // Recenter the table on the given item.
  void recenterTable(int firstVisibleItem);

}
