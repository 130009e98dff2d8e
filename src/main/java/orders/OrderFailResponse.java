/*
 * Pulls the order id, the exchange message, an optional JSON payload and a list of reject options
 * out of an order failure message. Both JSON fields are parsed in the constructor. A parse failure
 * is logged and leaves that part at its default, so JSON errors never escape the constructor.
 */
package orders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import messages.FieldData;
import messages.FixMessage;
import app.tagging.FieldTags;
import text.StringUtils;
import utils.Logger2;

public class OrderFailResponse {

  public final String orderId;
  public final String exchangeMessage;
  public JSONObject payload;
  /**
   * Starts as the shared immutable empty list and is replaced only when every option parses.
   */
  public List rejectOptions = Collections.emptyList();

  public static class RejectOption {
    public final String caption;
    public final String action;

    /**
     * getString throws when caption or action is missing, and that aborts the whole options list
     * in the outer constructor.
     */
    public RejectOption(JSONObject json) throws JSONException {
      this.caption = json.getString("caption");
      this.action = json.getString("action");
    }

    public String getAction() {
      return action;
    }

    public String getCaption() {
      return caption;
    }
  }

  public JSONObject getPayload() {
    return payload;
  }

  public String getExchangeMessage() {
    return exchangeMessage;
  }

  public List getRejectOptions() {
    return rejectOptions;
  }

  public OrderFailResponse(FixMessage msg) {
    FieldData orderFields = msg.getFields();
    orderId = FieldTags.ORDER_ID.read(orderFields);
    exchangeMessage = FieldTags.EXCHANGE_MESSAGE.read(orderFields);
    String payloadStr = FieldTags.PAYLOAD_JSON.read(orderFields);
    // An absent or empty payload string leaves payload null, as does text that fails to parse.
    if (StringUtils.isNotEmpty(payloadStr)) {
      try {
        payload = new JSONObject(payloadStr);
      } catch (JSONException e) {
        Logger2.logError("OrderFailResponse can't parse CQE_JSON_PAYLOAD from string: " + payloadStr);
      }
    }

    String rejectOptionsJson = FieldTags.REJECT_OPTIONS.read(orderFields);
    if (StringUtils.isNotEmpty(rejectOptionsJson)) {
      try {
        List optionsList = new ArrayList();
        JSONObject rejectOptionsObject = new JSONObject(rejectOptionsJson);
        // Options are collected into a local list first, so one bad entry leaves rejectOptions
        // empty instead of half-filled.
        final JSONArray optionsArray = rejectOptionsObject.getJSONArray("options");
        for (int i = 0; i < optionsArray.length(); ++i) {
          optionsList.add(new RejectOption(optionsArray.getJSONObject(i)));
        }
        rejectOptions = optionsList;
      } catch (JSONException e) {
        Logger2.logError("OrderFailResponse can't parse ORDER_REJECT_OPTIONS JSON from string: " + rejectOptionsJson);
      }
    }

  }

  public String getOrderId() {
    return orderId;
  }
}
