package atws.shared.util;

import android.content.Context;

import androidx.core.content.pm.ShortcutManagerCompat;

import atws.app.TwsApp;

import utils.Logger2;

/**
 * The launcher's dynamic shortcuts of the app.
 */
public final class Shortcuts {

    private Shortcuts() {
    }

    /**
     * After a login: the published dynamic shortcuts are pushed again, so the launcher shows them as the
     * logged in session has them. With none published this does nothing.
     */
    public static void update() {
        Context context = TwsApp.instance();
        // The launcher rate-limits updates; a refused one keeps the shortcuts as they were.
        if (!ShortcutManagerCompat.updateShortcuts(context, ShortcutManagerCompat.getDynamicShortcuts(context))) {
            Logger2.warn("Shortcuts.update: the launcher refused the update (rate limit)");
        }
    }
}
