/*
 * Builds the startup bot command for a named intent: fillJson nests
 * {"BOT":{"COMMAND":{"INTENT":..., "INTENT_PARAMETERS":{...}}}} into the outgoing JSON, with the
 * parameters copied from the bundle.
 */
package bot;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.CustomDataFiller;

public class IntentBotCommand extends CustomDataFiller {
  public final String m_intent;
  public final Bundle m_bundle;

  public IntentBotCommand(String msgType, String msgId, String intent, Bundle bundle) {
    super(msgType, msgId);
    m_intent = intent;
    m_bundle = bundle;
  }

  /**
   * Puts the bot intent command into the outgoing JSON.
   */
  @Override
  public void fillJson(JSONObject aJUp) throws JSONException {
    JSONObject botCommand = new JSONObject();
    botCommand.put("COMMAND", buildCommandJson());
    aJUp.put("BOT", botCommand);
  }

  public final JSONObject buildCommandJson() throws JSONException {
    JSONObject commandJson = new JSONObject();
    commandJson.put("INTENT", m_intent);
    commandJson.put("INTENT_PARAMETERS", buildParametersJson());
    return commandJson;
  }

  public final JSONObject buildParametersJson() throws JSONException {
    JSONObject parametersJson = new JSONObject();
    // A null bundle gives an empty parameters object rather than an error.
    if (m_bundle != null) {
      for (String s : m_bundle.keySet()) {
        // Each value is read as a string; a value that is not a String reads as null, and putting
        // null leaves that key out.
        parametersJson.put(s, m_bundle.getString(s));
      }
    }
    return parametersJson;
  }
}
