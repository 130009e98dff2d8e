package app.alrafen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import d7.RecordUpdatable;

/**
 * This is the interface for the host of the order entry.
 */
public interface OrderEntryActivityHost extends RecordUpdatable {
  /**
   * Find a view by its id.
   * @return the view
   */
  <T extends View> T findViewById(int id);

  /**
   * Same signature as TransmitHost.doTransmit, so one implementation can serve both interfaces.
   */
  void doTransmit(int id);

  int statusBarColor();

  Activity getActivity();

  void changedByUser(boolean value);

  TextView getTitleView();

  LayoutInflater getLayoutInflater();
}
