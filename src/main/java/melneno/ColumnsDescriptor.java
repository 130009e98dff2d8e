package melneno;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request for the web app descriptor files (WebAppDescriptorsMetaData: the columns, quote info, crypto badges, web
 * apps and quote details sections) and the handling of its reply. The request names each file with the version held
 * now, so the server sends a file only when it has another version.
 */
public class ColumnsDescriptor {

    /** The request payload: {"files":[{"name":"columns.json","version":...}, ...]}. */
    @Override
    public String toString() {
        JSONArray files = new JSONArray();
        try {
            for (FilePayload file : WebAppDescriptorsMetaData.Companion.getFilePayloads()) {
                files.put(new JSONObject().put("name", file.getFileName()).putOpt("version", file.getVersion()));
            }
            return new JSONObject().put("files", files).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores and loads each file that the reply carries anew ({"files":[{"name", "version", "data":{...}}]}); a file
     * without data keeps the stored one.
     */
    public static void parse(JSONObject reply) throws JSONException {
        JSONArray files = reply.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            WebAppDescriptorsMetaData descriptor = WebAppDescriptorsMetaData.Companion.findByFileName(file.getString("name"));
            JSONObject data = file.optJSONObject("data");
            if (descriptor != null && data != null) {
                descriptor.saveFile(file.optString("version", ""), data.toString());
                descriptor.loadFromPersistence();
            }
        }
    }
}
