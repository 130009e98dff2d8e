package preload;

import app.tagging.FieldTags;

/**
 * Builds at the start what the first messages would otherwise build: the table of message tags.
 */
public final class Preloader {
    private static volatile boolean s_loaded;

    private Preloader() {
    }

    public static void load() {
        if (!s_loaded) {
            s_loaded = FieldTags.byTag(FieldTags.SERVER_ID.getTag()) != null;
        }
    }
}
