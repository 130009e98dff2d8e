package atws.activity.base;

import android.app.Activity;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import atws.shared.util.BaseUIUtil;

/**
 * The hot keys of the app's debug menu. A key typed on a hardware keyboard invokes the enabled hot
 * key of that key; the menu (fifth click, page configuration or the login option) lists them all.
 */
public final class DebugHotKeyManager {

    private static final List<PrivateHotkey> s_hotkeys = new CopyOnWriteArrayList<>();

    private DebugHotKeyManager() {
    }

    /**
     * Starts the process with no hot keys registered.
     */
    public static void init() {
        s_hotkeys.clear();
    }

    public static void register(PrivateHotkey hotkey) {
        s_hotkeys.add(hotkey);
    }

    public static List<PrivateHotkey> hotkeys() {
        return s_hotkeys;
    }

    /**
     * An activity gets its keys through BaseActivity.onKeyUp; it only has to exist here.
     */
    public static void attach(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("no activity to attach hot keys to");
        }
    }

    public static void open(Activity activity) {
        show(activity);
    }

    /**
     * Lists the hot keys; picking one invokes it on the activity.
     */
    public static void show(final Activity activity) {
        final List<PrivateHotkey> keys = new ArrayList<>(s_hotkeys);
        String[] titles = new String[keys.size()];
        for (int i = 0; i < titles.length; i++) {
            PrivateHotkey key = keys.get(i);
            titles[i] = key.getDescription() != null ? key.getKey() + ": " + key.getDescription() : key.getKey();
        }
        AlertDialog dialog = BaseUIUtil.createDialogBuilder(activity)
            .setTitle("Hot keys")
            .setItems(titles, (d, which) -> keys.get(which).invoke(activity))
            .create();
        dialog.show();
    }

    public static void setupDebugKeyPreference(Preference preference, final Activity activity) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(p -> {
                show(activity);
                return true;
            });
        }
    }

    /**
     * Invokes the enabled hot key of the typed character; returns whether there was one.
     */
    public static boolean handleKey(Activity activity, KeyEvent event) {
        int unicode = event.getUnicodeChar();
        if (unicode == 0) {
            return false;
        }
        String typed = String.valueOf((char) unicode);
        for (PrivateHotkey key : s_hotkeys) {
            if (key.isEnabled() && typed.equalsIgnoreCase(key.getKey())) {
                key.invoke(activity);
                return true;
            }
        }
        return false;
    }
}
