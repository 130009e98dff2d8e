/*
 * A keyed hotkey bound to an Action, with an enabled flag and an optional description. invoke logs
 * the call and runs the action against an activity, logging any exception instead of letting it
 * propagate.
 */
package atws.activity.base;

import android.app.Activity;

import d9.Action;

import utils.Logger2;

public class PrivateHotkey {

    public final String key;
    public String description;
    public final Action action;
    public final boolean enabled;

    public PrivateHotkey(String key, Action action) {
        this(key, action, null);
    }

    public PrivateHotkey(String key, Action action, String description) {
        // Constructors that take no enabled flag create a disabled hotkey.
        this(key, false, action, description);
    }

    public PrivateHotkey(String key, boolean enabled, Action action) {
        this(key, enabled, action, null);
    }

    /**
     * description is the only field that is not final.
     */
    public PrivateHotkey(String key, boolean enabled, Action action, String description) {
        this.key = key;
        this.action = action;
        this.enabled = enabled;
        this.description = description;
    }

    /**
     * Returns hotkey description or null.
     */
    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getKey() {
        return key;
    }

    public void invoke(Activity activity) {
        Logger2.log("Private key:" + key + " is invoked", true);
        try {
            // Any exception from the action is caught and logged, so a failing hotkey does not
            // reach the caller.
            action.perform(activity);
        } catch (Exception e) {
            Logger2.errWithException("Error executing private hotkey '" + key + "': " + e, e);
        }
    }

    @Override
    public String toString() {
        // The key doubles as the display text wherever the hotkey is shown as a string.
        return getKey();
    }
}
