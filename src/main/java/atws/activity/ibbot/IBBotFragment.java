package atws.activity.ibbot;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import atws.activity.melneno.WebDrivenFragment;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.OrderDataParcelable;

import bot.BotSubscription;

/**
 * The bot web app page. Its arguments are the extras BotLauncher puts in the bot intent: the origin,
 * the contract and the order data of the position it was opened from.
 */
public class IBBotFragment extends WebDrivenFragment<BotSubscription> {

    public static final String BOT_ORIGIN = "bot_origin";
    public static final String BOT_CONIDEX = "bot_conidex";
    public static final String BOT_ORDER_DATA = "atws.bot.order.data";

    /**
     * True on a device the system rates as low on memory: the bot page then runs without
     * animations.
     */
    public static boolean lowPerformance() {
        Context context = TwsApp.instance();
        ActivityManager am = context != null ? (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE) : null;
        return am != null && am.isLowRamDevice();
    }

    @Override
    public BotSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        BotSubscription subscription = new BotSubscription(key);
        Bundle args = getArguments();
        if (args != null) {
            subscription.originId = args.getString(BOT_ORIGIN);
            subscription.conid = args.getString(BOT_CONIDEX);
            subscription.orderData = args.getParcelable(BOT_ORDER_DATA);
        }
        return subscription;
    }
}
