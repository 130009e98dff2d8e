package cqe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reply of a CQE service, a JSON object with the optional keys "url", "link_caption",
 * "text", "message", "button_text", "value", "disclaimer_html" (texts), "no_resolution",
 * "no_explanation", "dont_retry", "positive" (flags). A reply with an "error" key is not valid.
 */
public class ConfigItem {
    public final String link;
    public final String linkCaption;
    public final String text;
    public final String message;
    public final boolean noResolution;
    public final boolean noExplanation;
    public final boolean valid;
    public final Boolean positiveFlag;
    public final JSONObject json;

    public ConfigItem(String link, String linkCaption, String text, String message, boolean noResolution,
                      boolean noExplanation, boolean valid, Boolean positiveFlag, JSONObject json) {
        this.link = link;
        this.linkCaption = linkCaption;
        this.text = text;
        this.message = message;
        this.noResolution = noResolution;
        this.noExplanation = noExplanation;
        this.valid = valid;
        this.positiveFlag = positiveFlag;
        this.json = json;
    }

    /**
     * Throws when the text is no JSON object.
     */
    public static ConfigItem parse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        return new ConfigItem(json.optString("url", null), json.optString("link_caption", null), json.optString("text", null),
                json.optString("message", null), json.optBoolean("no_resolution"), json.optBoolean("no_explanation"),
                !json.has("error"), json.has("positive") ? json.optBoolean("positive") : null, json);
    }

    public String getUrl() {
        return link;
    }

    public String getLink() {
        return link;
    }

    public String getLinkCaption() {
        return linkCaption;
    }

    public String getText() {
        return text;
    }

    public String content() {
        return text;
    }

    public String getMessage() {
        return message;
    }

    public String getButtonText() {
        return json == null ? null : json.optString("button_text", null);
    }

    public String getValue() {
        return json == null ? null : json.optString("value", null);
    }

    public String disclaimerHtml() {
        return json == null ? null : json.optString("disclaimer_html", null);
    }

    public boolean getNoResolution() {
        return noResolution;
    }

    public boolean getNoExplanation() {
        return noExplanation;
    }

    public boolean isDontRetry() {
        return json != null && json.optBoolean("dont_retry");
    }

    public boolean isValid() {
        return valid;
    }

    public Boolean getPositiveFlag() {
        return positiveFlag;
    }

    public JSONObject getJsonObject() {
        return json;
    }
}
