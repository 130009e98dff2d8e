package melneno;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request for the column descriptor file and the handling of its reply. The request names the
 * version held now, so the server sends the file only when it has a newer one.
 */
public class ColumnsDescriptor {

    /** The request payload: {"name":"columns.json","version":...}. */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", WebAppDescriptorsMetaData.COLUMNS.getFileName());
            json.putOpt("version", WebAppDescriptorsMetaData.COLUMNS.fileVersion());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * Stores a reply that carries a new file ({"version":..., "data":{...}}) and loads it; a reply
     * without data keeps the stored file.
     */
    public static void parse(JSONObject reply) throws JSONException {
        JSONObject data = reply.optJSONObject("data");
        if (data == null) {
            return;
        }
        WebAppDescriptorsMetaData.COLUMNS.saveFile(reply.optString("version", ""), data.toString());
        WebAppDescriptorsMetaData.COLUMNS.loadFromPersistence();
    }
}
