/*
 * Base for a command that marks its id as started when it is constructed and as finished on either
 * outcome. On success the subclass turns the result into JSON, which is sent as a string over the
 * host's web-app bridge, or logged when there is no bridge.
 */
package app.webapp.command;

import org.json.JSONObject;

import chart.ChartAdapter;

import messages.FixMessage;

import atws.activity.melneno.WebDrivenHost;

public abstract class WebAppJsonCommand extends ChartAdapter {

  public WebAppCommandHost host;


  public String commandId;

  public WebAppJsonCommand(WebAppCommandHost host, String commandId) {
    this.host = host;
    this.commandId = commandId;
    host.markCommandStarted(commandId);
  }


  public abstract JSONObject buildResponse(JSONObject request, FixMessage message);

  @Override public void fail(String msg) {
    host.logger().err("WebAppJSONCommand.fail() error occurred while processing command. Message: " + msg);
    host.markCommandFinished(commandId);
  }

  @Override public void onResult(JSONObject request, FixMessage responseMessage) {
    // The id is marked finished before the response is built, so if buildResponse throws, the id
    // is still finished and nothing is sent.
    host.markCommandFinished(commandId);
    JSONObject response = buildResponse(request, responseMessage);
    sendDataToWebApp(response);
  }

  public void sendDataToWebApp(JSONObject resultMessage) {
    WebDrivenHost bridge = host.getWebAppBridge();
    if (bridge != null) {
      bridge.sendToWebApp(resultMessage.toString());
    } else {
      host.logger().err("WebAppJSONCommand.sendDataToWebApp() error occurred while processing command. Payload: " + resultMessage);
    }
  }


}
