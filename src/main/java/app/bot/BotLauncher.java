/*
 * Builds an explicit Intent for the activity class that NavigationHub reports as the Bot screen
 * and starts it from the given Context, either for one contract record or in FYI mode. Any
 * exception while building or starting the intent is logged with the origin or method label
 * instead of being thrown to the caller.
 */
package app.bot;

import android.content.Context;
import android.content.Intent;

import atws.shared.activity.orders.OrderDataParcelable;

import control.Record;

import utils.Logger2;

import app.navigation.NavigationHub;

/**
 * Opens the Bot views from various places.
 */
abstract public class BotLauncher {

  /**
   * A null record, or a record whose getConidEx() is null, throws inside the try and is only
   * logged. The order data is optional and is added as an extra only when present.
   */
  public static void openBot(final Context context, final String origin, final Record r, OrderDataParcelable mtPositionOrderData) {
    try {
      Intent intent = new Intent(context, NavigationHub.getInstance().getBotActivityClass());
      intent.putExtra("bot_origin", origin);
      intent.putExtra("bot_conidex", r.getConidEx().getConidex());
      if (mtPositionOrderData != null) {
        intent.putExtra("atws.bot.order.data", mtPositionOrderData);
      }
      context.startActivity(intent);
    } catch (Exception e) {
      Logger2.logError(origin + ": couldn't open IBBotActivity " + e.getMessage(), true);
    }
  }


  /**
   * Starts the same activity with only the boolean FYI flag, and no origin or contract extras.
   */
  public static void openFyiBot(final Context context) {
    try {
      Intent intent = new Intent(context, NavigationHub.getInstance().getBotActivityClass());
      intent.putExtra("fyi_bot_start", true);
      context.startActivity(intent);
    } catch (Exception e) {
      Logger2.logError("openIBotInFYIMode: couldn't open IBBotActivity " + e.getMessage(), true);
    }
  }

}
