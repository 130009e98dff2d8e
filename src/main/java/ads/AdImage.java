package ads;

import android.graphics.Bitmap;

import java.io.IOException;

/** An ad banner: the image loaded from its link, shown on the ad image screens. */
public class AdImage {

    /** The error a banner that could not be loaded ends with. */
    public static final IOException LOAD_ERROR = new IOException("The ad image could not be loaded");

    /** The same error under the name the ad screens read it by. */
    public static final IOException error = LOAD_ERROR;

    private final String m_url;
    private final Bitmap m_bitmap;

    public AdImage(String url, Bitmap bitmap) {
        m_url = url;
        m_bitmap = bitmap;
    }

    public String getUrl() {
        return m_url;
    }

    public Bitmap getBitmap() {
        return m_bitmap;
    }

    public boolean isLoaded() {
        return m_bitmap != null;
    }
}
