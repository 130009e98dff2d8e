/*
 * Wraps a JSON payload for a web app in an envelope that names the action of the given top
 * dialect, under a command keyed by a request id string.
 */
package app.impact.explore;

import app.webapp.command.WebAppCommandHost;
import app.webapp.command.WebAppJsonCommand;

import atws.impact.explore.ExploreTopDialects;

import messages.FixMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreJsonCommand extends WebAppJsonCommand {
    public ExploreTopDialects topDialects;

    public ExploreJsonCommand(WebAppCommandHost host, String st, ExploreTopDialects ed) {
        super(host,st);
        topDialects = ed;
    }

    /** The command of a request that goes out under its numeric request id (BaseRequest.requestId()). */
    public ExploreJsonCommand(WebAppCommandHost host, Long requestId, ExploreTopDialects ed) {
        // The id is passed on as its decimal string, so it matches the key that the request goes
        // out under.
        this(host, String.valueOf(requestId), ed);
    }

    @Override
    public JSONObject buildResponse(JSONObject jTop, FixMessage req) {
        JSONObject jRoot = new JSONObject();
        // The envelope has the form {"action": <dialect action name>, "data": <payload>}. The
        // request message is not used.
        try {
            jRoot.put("action", topDialects.actionName());
            jRoot.put("data", jTop);
        } catch (JSONException e) {
            // A failed put is only logged, and the envelope is returned as far as it got, so a
            // caller may receive it without a data field but gets no exception.
            host.logger().err("ExploreJSONCommand.preparePayload() error occurred while processing action: " + topDialects.actionName() + ". Error: " + e.getMessage());
        }
        return jRoot;
    }
}
