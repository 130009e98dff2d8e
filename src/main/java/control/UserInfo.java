/*
 * Reads the nested user object from a JSON response body into two fixed values. The constructor
 * throws JSONException if the body is not JSON or has no user object.
 */
package control;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    public final boolean canFinishApplication;
    public final String region;

    public UserInfo(final String responseBody) throws JSONException {
        final JSONObject json = new JSONObject(responseBody);
        final JSONObject user = json.getJSONObject("user");

        canFinishApplication = user.optBoolean("canFinishApplication", false);
        // The region is null when the key is absent.
        region = user.optString("region", null);
    }

    public boolean getCanFinishApplication() {
        return canFinishApplication;
    }

    public String getRegion() {
        return region;
    }
}
