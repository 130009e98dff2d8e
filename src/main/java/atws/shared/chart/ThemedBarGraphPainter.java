/*
 * Paints bars from a HistoryData's ticks with no background. Each bar keeps the base colour but
 * takes its alpha from a strong or faint resource, chosen by the alternate-style feature flag.
 */
package atws.shared.chart;

import androidx.core.graphics.ColorUtils;

import app.study.Tick2;

import control.AllowedFeatures;

import history.HistoryData;

import app.resources2.ResourceStrings;

import resources.ColorIds;
import resources.StringIds;

public class ThemedBarGraphPainter extends BarGraphPainter {

    public ThemedBarGraphPainter(final HistoryData data, final boolean solid, final BarGraphPainter base) {
        // The base constructor takes the inverse of solid.
        super(data.getTicks(), !solid, base);
        setLabel(ResourceStrings.getString(StringIds.LABEL_TEXT));
    }

    @Override
    public void drawBackground(final int x1, final int y1, final int x2, final int y2, final boolean low, final boolean left) {
    }

    @Override
    public int getBarColor(final Tick2 tick, final boolean alt) {
        // Only the alpha component is replaced; the red, green and blue of the base bar colour
        // stay.
        return ColorUtils.setAlphaComponent(super.getBarColor(tick, alt),
                ResourceStrings.getInteger(AllowedFeatures.isAlternateStyle() ? ColorIds.ALPHA_STRONG : ColorIds.ALPHA_FAINT));
    }
}
