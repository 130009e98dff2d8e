/*
 * Shared single-instance file handler whose only own behavior is reporting the fixed loader name
 * used to identify it.
 */
package app.zentator;

import app.files.AbstractFileHandler;

public final class ZentaTorLogoLoader extends AbstractFileHandler {

    public static final ZentaTorLogoLoader INSTANCE = new ZentaTorLogoLoader();

    @Override
    public String getLoaderName() {
        return "ZentaTorLogoLoader";
    }
}
