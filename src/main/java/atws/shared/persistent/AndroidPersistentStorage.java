/*
 * Creates the Android persistent storage singleton and loads the feature-intro data when it is
 * built.
 */
package atws.shared.persistent;

import android.content.Context;

import utils.Logger2;

public class AndroidPersistentStorage extends SharedPersistentStorage {
    public AndroidPersistentStorage(final Context context) {
        super(context);
        loadFeatureIntro();
    }

    public static void init(Context context) {
        // Only the first call installs an instance; later calls log an error and keep the first
        // one.
        if (getInstance() != null) {
            Logger2.err("Persistent storage is already initialized!");
            return;
        }
        setInstance(new AndroidPersistentStorage(context));
    }

}
