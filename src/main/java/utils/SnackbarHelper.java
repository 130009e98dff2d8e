package utils;

import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.resources2.ResourceStrings;
import atws.app.R;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.UserPersistentStorage;

/**
 * The privacy mode notice: while privacy mode hides values, a screen that opens says so in a
 * snackbar ("Privacy mode: <screen>"), unless the user muted the notice. show puts it up in any
 * case, for screens that report an exception to privacy mode.
 */
public class SnackbarHelper {

    public static final SnackbarHelper instance = new SnackbarHelper();

    public final String title;

    public SnackbarHelper() {
        this(null);
    }

    public SnackbarHelper(String title) {
        this.title = title;
    }

    public static SnackbarHelper create(String title) {
        return new SnackbarHelper(title);
    }

    public SnackbarHelper forTitle(String screenTitle) {
        return new SnackbarHelper(screenTitle);
    }

    /** Shows the notice on the view when privacy mode is on and the notice is not muted. */
    public void attach(Object host, View view) {
        showIfNeeded(host, view, null);
    }

    /** True when the notice was shown; the callback then hears when it goes. */
    public boolean showIfNeeded(Object host, View view, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        AppConfig config = AppConfig.instance;
        UserPersistentStorage storage = UserPersistentStorage.instance;
        if (view == null || config == null || !config.isPrivacyMode() || (storage != null && storage.isPrivacyModeSnackbarMuted())) {
            return false;
        }
        Snackbar snackbar = make(view);
        if (callback != null) {
            snackbar.addCallback(callback);
        }
        snackbar.show();
        return true;
    }

    public void show(Object host, View view) {
        if (view != null) {
            make(view).show();
        }
    }

    private Snackbar make(View view) {
        String text = ResourceStrings.getString(R.string.PRIVACY_MODE);
        if (title != null && !title.isEmpty()) {
            text = text + ": " + title;
        }
        return Snackbar.make(view, text, Snackbar.LENGTH_LONG);
    }
}
