/*
 * Base for web-driven requests that pass their type to the parent with a null second argument and
 * add the stored value under the "CEX" key.
 */
package app.webapp3;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.CustomDataFiller;

public abstract class CexWebDrivenRequest extends CustomDataFiller {

    public final String cex;

    public CexWebDrivenRequest(String requestType, String cex) {
        super(requestType, null);
        this.cex = cex;
    }

    @Override
    public void fillCustomData(JSONObject request) throws JSONException {
        request.put("CEX", cex);
    }
}
