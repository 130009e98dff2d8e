/*
 * Interface for hosts that show snackbars and bottom sheets for user messages. Bottom sheets are
 * allowed by default, and a short snackbar call forwards to the full one.
 */
package atws.activity.base;

import android.view.View;

import androidx.core.util.Pair;

import com.google.android.material.snackbar.Snackbar;

import java.util.function.BiConsumer;

import db.UserApplicationContext;

public interface SnackBarHost {

    default boolean allowToShowBottomSheet(UserApplicationContext userApplicationContext) {
        return true;
    }

    void showBottomSheet(UserApplicationContext userApplicationContext);

    /**
     * The shorthand passes no completion runnable and position 0 to the full method.
     */
    default void showSnackBar(String message, String linkText, Pair<String, BiConsumer<Snackbar, View>> buttonTextAndCallback) {
        showSnackBar(message, linkText, buttonTextAndCallback, null, 0);
    }

    void showSnackBar(String message, String linkText, Pair<String, BiConsumer<Snackbar, View>> buttonTextAndCallback, Runnable showWhenDone, int position);
}
