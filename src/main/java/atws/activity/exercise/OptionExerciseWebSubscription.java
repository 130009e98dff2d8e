/*
 * Drives the option exercise web app through a web-driven subscription. start builds and loads an
 * OptionExerciseWebAppLogic, keeps it as urlLogic, initialises the web app and registers a
 * WebDrivenCommand with the ConnectionController; stop undoes both before the base stop.
 * handleServerMessage builds a reply for the web app according to each message's T type, and
 * sendUserInput wraps user data in a user_input action. The command and urlLogic fields are shared
 * between start and stop, so stop unregisters whatever command the last start stored.
 */
package atws.activity.exercise;

import android.app.Activity;

import atws.activity.melneno.CexWebDrivenPayload;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppInitLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.SubscriptionRestWebAppLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import control.ConnectionController;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import text.StringUtils;

import utils.UrlUtils;

import melneno.CustomDataFiller;
import melneno.RestWebAppType;
import melneno.WebDrivenCommand;

public class OptionExerciseWebSubscription extends WebDrivenSubscription {

    public RestWebAppUrlLogic urlLogic;
    public WebDrivenCommand command;
    /**
     * Supplies the params for createCommandRequest. start builds its web app logic with a new,
     * empty WebAppParams instead of this one.
     */
    public WebAppParams webAppParams;

    public OptionExerciseWebSubscription(BaseSubscription.SubscriptionKey key, WebAppParams webAppParams) {
        super(key);
        this.webAppParams = webAppParams;
    }

    /**
     * Web app logic with SSO, tabs and the browser turned off. UrlUtils.appendParams is applied to
     * the URL after the base composition.
     */
    public class OptionExerciseWebAppLogic extends SubscriptionRestWebAppLogic {

        public OptionExerciseWebAppLogic(RestWebAppType optionWeb, WebAppParams webAppParams) {
            super(OptionExerciseWebSubscription.this, optionWeb, webAppParams);
        }

        @Override
        public boolean isSsoEnabled() {
            return false;
        }

        @Override
        public boolean isTabsEnabled() {
            return false;
        }

        @Override
        public boolean isBrowserEnabled() {
            return false;
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder urlBuilder = super.composeUrl(ssoParams);

            return UrlUtils.appendParams(urlBuilder);
        }
    }

    @Override
    public CustomDataFiller createCommandRequest() {
        // The payload holds the data id, a null second argument and the params of the WebAppParams
        // given to the constructor.
        return new CexWebDrivenPayload(getDataId(), null, webAppParams.getParams());
    }

    @Override
    public String getUrlParams() {
        return null;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.OPTION_EXERCISE;
    }

    @Override
    public void stop() {
        // The command stored by start is unregistered first, then the URL logic is released;
        // urlLogic is still null if start never ran.
        ConnectionController.getInstance().unsetCommand(command);

        if (urlLogic != null) {
            urlLogic.release();
        }

        super.stop();
    }

    @Override
    public void start() {
        // loaded is reset before the new load. Any previous URL logic is released so that a
        // repeated start does not keep the old one.
        loaded.set(false);

        if (urlLogic != null) {
            urlLogic.release();
        }

        RestWebAppInitLogic webAppLogic = new OptionExerciseWebAppLogic(
                RestWebAppType.OPTION_EXERCISE,
                new WebAppParams()
        );

        // The logic is loaded before it is stored and before initWebApp runs; the command is
        // registered last.
        webAppLogic.load();

        urlLogic = webAppLogic;

        initWebApp();

        // The local command is registered, then stored in the field so that stop unregisters this
        // same instance.
        WebDrivenCommand command = new WebDrivenCommand(getCommandId(), getCommandListener(), getCommandType().type());
        ConnectionController.getInstance().setCommand(command);
        this.command = command;
    }

    @Override
    public String loggerName() {
        return "OptionExerciseSubscription";
    }

    @Override
    public String handleServerMessage(JSONObject json) {
        try {
            // Each message needs an object P and a string T. A missing one throws JSONException,
            // which is logged and turns into a null reply.
            JSONObject payloadObject = json.getJSONObject("P");
            String type = json.getString("T");
            JSONObject resultObject = new JSONObject();

            // HS replies with a setAttribs action whose data wraps the filled attributes. BT
            // returns its payload as a string. PR reads an action and a data object from the
            // payload.
            if (type.equals("HS")) {
                resultObject.put("action", "setAttribs");
                resultObject.put("data", wrapAttributes(fillAttributes(new JSONObject())));
                payloadObject = resultObject;
                return payloadObject.toString();
            } else if (type.equals("BT")) {
                return payloadObject.toString();
            } else if (type.equals("PR")) {

                String action = payloadObject.getString("action");
                JSONObject data = payloadObject.getJSONObject("data");

                if (StringUtils.equalsSafe(action, "server")) {
                    String param = data.optString("param");

                    if (param.equals("tws://closetool/")) {
                        Activity activity = activity();

                        if (activity != null) {
                            activity.finish();
                        }
                    }

                    return null;
                } else if (StringUtils.equalsSafe(action, "prompt")) {
                    // Ask User For Confirmation
                    return serializeMessage(payloadObject);
                }
            }
            // Other T types, and PR actions other than server and prompt, give a null reply.
            return null;
        } catch (JSONException e) {
            logger().log(e.getMessage(), true);
        }
        return null;
    }

    public String serializeMessage(JSONObject payload) {
        return payload.toString();
    }

    @Override
    public void sendUserInput(JSONObject data) throws JSONException {
        JSONObject res = new JSONObject();
        // Builds {"action":"user_input","data":data} and sends it to the web app as a string.
        res.put("action", "user_input");
        res.put("data", data);

        sendToWebApp(res.toString());
    }
}
