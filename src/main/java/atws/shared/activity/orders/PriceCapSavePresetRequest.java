/*
 * Builds a preset-save request with one JSON payload field. The payload has action "set_preset"
 * and a data object with the order side, the product id, the group "primary" and a fields entry.
 * That entry, price_cap_primary, holds the symbol, price and currency from the SymbolPriceKey.
 */
package atws.shared.activity.orders;

import app.tagging.FieldTags;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceCapSavePresetRequest extends AbstractPresetCommand {
    public PriceCapSavePresetRequest(SymbolPriceKey symbolPriceKey, int productId, char side) throws JSONException {
        initialize();

        JSONObject orderData = new JSONObject();
        orderData.put("action", "set_preset");

        JSONObject dataValue = new JSONObject();
        // The side character is sent as a one-character string, not as a number.
        dataValue.put("order_side", String.valueOf(side));
        dataValue.put("product_id", productId);
        dataValue.put("group_id", "primary");
        JSONObject fields_data = new JSONObject();
        fields_data.put("fields", buildFieldsJson(symbolPriceKey));
        dataValue.put("fields_data", fields_data);

        orderData.put("data", dataValue);
        addField(FieldTags.JSON_PAYLOAD.createField(orderData.toString()));
    }

    public static JSONObject buildFieldsJson(SymbolPriceKey symbolPriceKey) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("value", symbolPriceKey.getSymbol());
        data.put("extra_value", symbolPriceKey.getPrice());
        data.put("modifier", symbolPriceKey.getCurrency());

        JSONObject fields = new JSONObject();
        fields.put("price_cap_primary", data);

        return fields;
    }
}
