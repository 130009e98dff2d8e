package app.alrafen;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Host that carries out order transmit operations.
 */
public interface TransmitHost {
  /**
   * Action cookies used as switch cases in dispatchAction and getActionLabel, so each value must
   * stay distinct.
   */
  public final static int MARKET = 100;
  public final static int LIMIT = 101;
  public final static int LIMIT_STOP = 102;
  public final static int LIMIT_TARGET_STOP = 103;
  /**
   * Dispatched as a limit order with a target child only.
   */
  public final static int UNUSED = 104;

  /**
   * Get the root content view.
   * @return the view
   */
  View contentView();

  /**
   * Carry out the specified transmit operation.
   * @param id operation to perform---order combo
   */
  void doTransmit(int id);

  /**
   * Get the layout inflater to expand view hierarchies.
   * @return the layout inflater
   */
  LayoutInflater getLayoutInflater();

  int statusBarColor();

}
