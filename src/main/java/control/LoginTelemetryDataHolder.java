package control;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What one login, SSO or screen telemetry report says: the outcome, the reason, the screen, the
 * SSO step's error and whether it was single-step, and the checkpoints passed on the way.
 */
public class LoginTelemetryDataHolder {

    public enum TelemetryType {
        LOGIN("login"), SSO("sso"), SCREEN("screen");

        public final String action;

        TelemetryType(String action) {
            this.action = action;
        }

        /** The action the report is sent under. */
        public String action() {
            return action;
        }
    }

    public TelemetryType type = TelemetryType.LOGIN;
    public boolean success;
    public String reason;
    public String screen;
    public String sso;
    public String error;
    public Boolean singleStep;
    public List checkPoints;

    public LoginTelemetryDataHolder withType(TelemetryType type) {
        this.type = type;
        return this;
    }

    public LoginTelemetryDataHolder withSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public LoginTelemetryDataHolder withReason(String reason) {
        this.reason = reason;
        return this;
    }

    public LoginTelemetryDataHolder withScreen(String screen) {
        this.screen = screen;
        return this;
    }

    public LoginTelemetryDataHolder withCheckPoints(List checkPoints) {
        this.checkPoints = checkPoints;
        return this;
    }

    public void setError(String error) {
        this.error = error;
    }

    /** Adds an error of the login to the report (after the ones before it). */
    public void addError(String error) {
        this.error = this.error == null ? error : this.error + "; " + error;
    }

    /** What the report sends beside its fields (a JSON text, e.g. the OAuth login's provider and authorization). */
    public String payload;

    public LoginTelemetryDataHolder withPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public void setSingleStep(boolean singleStep) {
        this.singleStep = singleStep;
    }

    public TelemetryType getType() {
        return type;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }

    public String getScreen() {
        return screen;
    }

    public String getSso() {
        return sso;
    }

    public List getCheckPoints() {
        return checkPoints;
    }

    /**
     * The SSO step's error, single-step flag and payload as a JSON object text; null when none is set.
     */
    public String getAuthInfo() {
        if (error == null && singleStep == null && payload == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            if (error != null) {
                json.put("error", error);
            }
            if (singleStep != null) {
                json.put("single_step", singleStep.booleanValue());
            }
            if (payload != null) {
                json.put("payload", payload);
            }
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
