/*
 * Builds a get_preset command whose only field is a JSON payload. The payload asks for the primary
 * group's price_cap_primary field for the given order side, and includes the product id only when
 * it is set.
 */
package atws.shared.activity.orders;

import app.tagging.FieldTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;

public class PresetRequest extends AbstractPresetCommand {
    public PresetRequest(int productId, char side) throws JSONException {
        // Initialization runs before any field is added.
        initialize();
        JSONObject requestData = new JSONObject();
        requestData.put("action", "get_preset");
        JSONObject innerData = new JSONObject();
        innerData.put("order_side", String.valueOf(side));
        // An unset product id leaves product_id out of the payload entirely.
        if (!StringUtils.isUnset(productId)) {
            innerData.put("product_id", productId);
        }
        innerData.put("group_id", "primary");
        JSONArray fieldsArray = new JSONArray();
        fieldsArray.put("price_cap_primary");
        innerData.put("fields", fieldsArray);
        requestData.put("data", innerData);
        addField(FieldTags.JSON_PAYLOAD.createField(requestData.toString()));
    }
}
