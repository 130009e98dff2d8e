/*
 * Holds a label and value read as strings from a JSON object, and finds a value by its label in a
 * list of such pairs.
 */
package utils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LabeledValue {

    public String label;
    public String value;

    public LabeledValue(JSONObject object) throws JSONException {
        // getString throws JSONException when either key is absent.
        label = object.getString("label");
        value = object.getString("value");
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear search: the first matching label wins, and the result is null when nothing matches.
     * Every element must be a LabeledValue with a non-null label.
     */
    public static String lookupValueByLabel(String label, List labeledValues) {
        for (Iterator iterator = labeledValues.iterator(); iterator.hasNext(); ) {
            LabeledValue labeledValue = (LabeledValue) iterator.next();
            if (labeledValue.getLabel().equals(label)) {
                return labeledValue.getValue();
            }
        }
        return null;
    }

}
