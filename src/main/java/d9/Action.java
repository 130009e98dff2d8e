package d9;

import android.app.Activity;

/**
 * The work of a private hot key, run on the activity where the key was typed.
 */
public interface Action {

    void perform(Activity activity) throws Exception;
}
