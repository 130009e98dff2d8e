/*
 * Plain holder for one chart's title, subtitle and bounds. The getters return the same values as
 * the public final fields, and the Rect is stored as passed, not copied.
 */
package pdf2;

import android.graphics.Rect;

public class PdfChartInfo {
    public final String subtitle;
    public final String title;

    public final Rect bounds;

    public PdfChartInfo(final String title, final String subtitle, final Rect bounds) {
        this.title = title;
        this.subtitle = subtitle;
        this.bounds = bounds;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getTitle() {
        return title;
    }
}
