/*
 * Drives a web-based bot page: it reports feature flags, picks the startup command, wraps events
 * from the page into typed envelopes and turns server messages into replies or actions for the
 * page. The messageId field ties these paths together: it stays null until a "BT" or "NA" message
 * supplies one, and while it is null getFeatures asks for FORCE_SUBSCRIBE. createCommand reads
 * intent, intentParameters, originId, conid and orderData, so their setters must run before it for
 * those values to reach the command.
 */
package bot;

import android.os.Bundle;

import atws.activity.ibbot.IBBotFragment;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;

import utils.Logger2;

import melneno.CustomDataFiller;
import melneno.WebDrivenCommand;

public class BotSubscription extends WebDrivenSubscription {

  /**
   * Static flags shared by every instance; getFeatures reads them on each call, so a change only
   * affects feature lists built afterwards.
   */
  public static boolean defineEnabled = true;
  public static boolean roRwEnabled = false;
  public String intent;
  public Bundle intentParameters;
  public OrderDataParcelable orderData;
  public String originId;
  public String conid;
  /**
   * Last message id taken from a "BT" or "NA" message; createCommand passes it on as is, including
   * null.
   */
  public String messageId = null;

  public BotSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
    super(subscriptionKey);
  }

  @Override
  public List getFeatures() {
    List features = new ArrayList<>();

    PersistentStorage ups = UserPersistentStorage.getInstance();
    // The new-user marker is cleared in the same step that reports it, so calling getFeatures
    // changes stored user state.
    if (ups != null && ups.isNewUser()) {
      ups.clearNewUser();
      features.add("NEW_USER");
    }
    // forced subscription until a message id has been received
    if (messageId == null) {
      features.add("FORCE_SUBSCRIBE");
    }
    if (defineEnabled) {
      features.add("DEFINE");
    }
    if (roRwEnabled) {
      features.add("RO_RW");
    }
    features.add("BOT2_1");    

    features.add("SSO");
    return features;
  }

  /**
   * Sends {"action":"clear"} to the page; when no host is attached nothing is sent and no error is
   * raised.
   */
  public final void clearWebApp() throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("action", "clear");
    WebDrivenHost aw = webDrivenHost();
    if (aw != null) {
      aw.sendToWebApp(obj.toString());
    }
  }

  public void setConid(String conid) {
    this.conid = conid;
  }

  @Override
  public boolean isCommandSupported() {
    return true;
  }

  public void setIntent(String intent, Bundle intentParameters) {
    this.intent = intent;
    this.intentParameters = intentParameters;
  }

  public void setOrderData(OrderDataParcelable orderData) {
    this.orderData = orderData;
  }

  public void setOriginId(String originId) {
    this.originId = originId;
  }

  @Override
  public String getStartPage() {
    return "index.html";
  }

  @Override
  public CustomDataFiller createCommand() {
    // A null or empty intent selects the order command built from originId, conid and orderData;
    // otherwise the intent command is used, e.g. after setIntent("x", bundle) the result is an
    // IntentBotCommand.
    if (StringUtils.isEmpty(intent)) {
      return new OrderBotCommand(messageType(), messageId, originId,
          conid, orderData);
    } else {
      return new IntentBotCommand(messageType(), messageId, intent, intentParameters);
    }
  }

  @Override
  public WebDrivenCommand.Type getCommandType() {
    return WebDrivenCommand.Type.BOT;
  }

  @Override
  public String processCustomSentData(JSONObject src, String action) throws JSONException {
    JSONObject res = new JSONObject();
    JSONObject payload = src.getJSONObject("data");
    if (action.equals("userInput") || action.equals("action")) {
      res.put("T", "IN");
      res.put("P", payload);
      return res.toString();
    } else if (action.equals("vrStart") || action.equals("vrEnd")) {
      // nothing to send back
    } else if (action.equals("openURL")) {
      openUrl(payload.getString("url"), true, null);

    } else if (action.equals("feedback")) {
      res.put("T", "FB");
      res.put("P", payload);
      return res.toString();
    }
    return null;
  }

  @Override
  public String buildReply(JSONObject aMsg) {
    try {
      JSONObject msg = aMsg.getJSONObject("P");
      String aEvent = aMsg.getString("T");
      JSONObject res = new JSONObject();
      if (aEvent.equals("HS")) {
        if (msg.has("FG")) {

          // FG is a decimal string of bit flags, e.g. "5" (binary 101) sets bits 0 and 2, so the
          // page is cleared and AID and AK are read.
          int flag = Integer.parseInt(msg.getString("FG"));
          // bit 0 - clear the web app session
          if ((flag & 1) == 1) clearWebApp();
          // bit 2 - launch arguments are present
          if (((flag >> 2) & 1) == 1) {
            // The values are discarded, but getString throws when a key is absent, so bit 2
            // without AID or AK aborts the handshake, which is logged and returns null.
            msg.getString("AID");
            msg.getString("AK");
          }

        }

        JSONObject handshake = new JSONObject();

        // Each put*Attributes call returns the object to keep filling, so the result is
        // reassigned.
        handshake = putStateAttributes(handshake);

        handshake = putBotAttributes(handshake);

        handshake = putPageAttributes(handshake);

        // Adding input data
        handshake.put("mic", false);
        handshake.put("size", 16);
        // Animation is turned off when either the device is rated low performance or the user
        // setting disables it.
        handshake.put("animationDisabled", IBBotFragment.lowPerformance() || AppSettings.instance.isAnimationDisabled());

        res.put("action", "setAttribs");
        res.put("data", handshake);
      } else if (aEvent.equals("BT")) {
        // Storing the id stops FORCE_SUBSCRIBE from being added by later getFeatures calls.
        messageId = msg.getString("MID");
        res.put("action", "message");
        res.put("data", msg.getJSONObject("CT"));

      } else {
        if (aEvent.equals("NA")) {//native
          messageId = msg.getString("MID");
          String action = msg.getString("action");
          if ("url-open".equals(action)) {
            openUrlFromMessage(msg);
          }
        }

        return null;
      }
      return res.toString();
    } catch (JSONException ex) {
      Logger2.err(ex.getMessage(), true);
    }
    return null;
  }
}
