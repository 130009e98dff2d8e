/*
 * Stubs the FYI handler: counter updates are dropped and checkShowFyi answers false for every
 * activity.
 */
package app.lifecycle;

import android.app.Activity;

import atws.shared.app.InNutshellFyiHandler;

import db.FyiCounterUpdate;

public class DefaultAppHook extends InNutshellFyiHandler {

  /**
   * Empty implementation
   */
  @Override
  public void onFyiCounterUpdate(FyiCounterUpdate update) {
  }

  @Override
  public boolean checkShowFyi(Activity activity) {
    return false;
  }
}
