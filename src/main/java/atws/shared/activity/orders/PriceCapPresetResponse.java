/*
 * Parses a JSON preset reply carried in a FIX message into a preset name, a SymbolPriceKey built
 * from the primary price cap field, and a map of dependency lists of LabeledValue, then resolves
 * labels against those lists. fromMessage extracts the JSON and fromJson either builds the object
 * or returns null. The getters read settings and dependencies, so they need a successfully built
 * instance.
 */
package atws.shared.activity.orders;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import messages.FixMessage;
import app.navigation.NavigationHub;
import app.tagging.FieldTags;
import text.StringUtils;
import utils.LabeledValue;
import utils.Logger2;

public class PriceCapPresetResponse extends AbstractPresetCommand {
    /**
     * Dependency name to list of LabeledValue; an empty unmodifiable map when the reply lists
     * none.
     */
    public Map dependencies;
    public String presetName;
    public SymbolPriceKey settings;


    public static PriceCapPresetResponse fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optString gives an empty string for a missing action, so that case falls into the
            // disclaimer branch below.
            String action = jsonObject.optString("action");
            if (StringUtils.equalStrings(action, "get_preset")) {

                // getString and the other get calls throw JSONException for a missing key, which
                // the catch turns into a null result.
                JSONObject data = jsonObject.getJSONObject("data");
                String name = data.getString("name");
                JSONObject fieldsData = data.getJSONObject("fields_data");
                JSONObject fields = fieldsData.getJSONObject("fields");
                JSONObject priceCapPrimary = fields.getJSONObject("price_cap_primary");
                String value = priceCapPrimary.getString("value");
                String extraValue = priceCapPrimary.getString("extra_value");
                String modifier = priceCapPrimary.getString("modifier");


                // Replaced by a new map only when the reply has dependencies; a dependency name
                // that repeats replaces the earlier list.
                Map dependencies = Collections.emptyMap();
                JSONArray jsonDependencies = data.getJSONArray("dependencies");
                if (jsonDependencies.length() > 0) {
                    dependencies = new HashMap();
                    for (int i = 0; i<jsonDependencies.length(); i++ ) {
                        JSONObject dependencyObject = (JSONObject)jsonDependencies.get(i);

                        //collect the labeled values of this dependency under its name
                        JSONArray values = dependencyObject.getJSONArray("values");
                        List labeledValues = new ArrayList();
                        for ( int j = 0; j<values.length(); j++) {
                            JSONObject fieldObject = (JSONObject)values.get(j);
                            LabeledValue labeledValue = new LabeledValue(fieldObject);
                            labeledValues.add(labeledValue);
                        }

                        dependencies.put(dependencyObject.getString("name"), labeledValues);
                    }
                }

                return new PriceCapPresetResponse(name, value, extraValue, modifier, dependencies);
            }  else if (action.length() == 0) {
                JSONObject data = jsonObject.getJSONObject("data");
                String disclaimer = data.getString("disclaimer");
                Logger2.warning("PriceCapGetPresetResponse: Server could not process JSON string");
                Toast.makeText(NavigationHub.instance().activity(), disclaimer, Toast.LENGTH_SHORT).show();
            } else {
                Logger2.warning("PriceCapGetPresetResponse: Malformed server response. Invalid action received: " + action);
            }
        } catch (JSONException e) {
            Logger2.error("Could not parse PriceCapGetPresetResponse: " + e.getMessage(), e);
        }
        return null;
    }

    public static PriceCapPresetResponse fromMessage(FixMessage message) {
        return fromJson(FieldTags.PRESET_JSON.extract(message.body()));
    }

    /**
     * These three getters read from settings, which setSettings can replace after parsing.
     */
    public String getValue() {
        return settings.getPrice();
    }

    public String getExtraValue() {
        return settings.getCurrency();
    }

    public String getModifier() {
        return settings.getSymbol();
    }

    public SymbolPriceKey getSettings() {
        return settings;
    }

    /**
     * Looks up the value whose label matches in the "modifier" dependency list; getModifiers gives
     * null when the reply had no such dependency.
     */
    public String resolveModifier(String modifierToResolve){
        return LabeledValue.lookupValueByLabel(modifierToResolve, getModifiers());
    }

    public String resolvePrimary(String primaryToResolve) {
        return LabeledValue.lookupValueByLabel(primaryToResolve, getPrimaryValues());
    }

    public List getModifiers() {
        return (List)dependencies.get("modifier");
    }

    public List getPrimaryValues() {
        return (List)dependencies.get("price_cap_primary");
    }

    public void setSettings(SymbolPriceKey settings) {
        this.settings = settings;
    }

    /**
     * fromJson passes the primary field's value, extra_value and modifier, in that order, as
     * primary, value and modifier.
     */
    public PriceCapPresetResponse(String presetName, String primary, String value, String modifier, Map dependencies) {
        this.presetName = presetName;
        this.dependencies = dependencies;
        settings = new SymbolPriceKey(primary, value, modifier);
    }

}
