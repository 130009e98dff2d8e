/*
 * Gathers resource ids copied from the generated R class under their own names. Nearly all are
 * R.dimen ids for paddings, text sizes, widths, and chart, tooltip and wheel metrics.
 * field_highlight, primary_color and secondary_color are R.color ids instead. Code reads each
 * dimension through Resources using the id, so changing a size means changing the dimen resource,
 * not this class.
 */
package resources;

import atws.app.R;

/**
 * The app's names for colour, dimension resources; each one is the R member of the same name.
 */
public final class DimenRes {

    /**
     * EXPANDED_ROW_CHART_WIDTH and the other dimen ids give values already scaled for the screen
     * density when read with getDimension or getDimensionPixelSize. The id itself is not a pixel
     * count.
     */
    public static final int EXPANDED_ROW_CHART_WIDTH = R.dimen.EXPANDED_ROW_CHART_WIDTH;
    public static final int PADDING = R.dimen.PADDING;
    public static final int T0 = R.dimen.T0;
    public static final int TAB_HEIGHT = R.dimen.TAB_HEIGHT;
    public static final int U0 = R.dimen.U0;
    public static final int V0 = R.dimen.V0;
    /**
     * Use getDimensionPixelSize with allocation_row_padding and the other padding ids when a whole
     * pixel is needed. That call rounds the value and keeps any nonzero size at least one pixel.
     */
    public static final int allocation_row_padding = R.dimen.allocation_row_padding;
    /**
     * The normal and thin area chart line widths are separate dimen ids, so each stroke width
     * comes from its own resource.
     */
    public static final int area_chart_line_width = R.dimen.area_chart_line_width;
    public static final int area_chart_thin_line_width = R.dimen.area_chart_thin_line_width;
    public static final int axisWidth = R.dimen.axisWidth;
    public static final int bulletIndent = R.dimen.bulletIndent;
    public static final int buttonPanelPadding = R.dimen.buttonPanelPadding;
    public static final int cellVerticalPadding = R.dimen.cellVerticalPadding;
    public static final int chartBarOptimalWidth = R.dimen.chartBarOptimalWidth;
    public static final int chartTitleTextSize = R.dimen.chartTitleTextSize;
    /**
     * chart_font_size and the other text sizes are read like any dimension. If a size is declared
     * in sp, the value read through Resources already includes the user's font scale.
     */
    public static final int chart_font_size = R.dimen.chart_font_size;
    public static final int chart_height = R.dimen.chart_height;
    public static final int chart_pixel_size = R.dimen.chart_pixel_size;
    public static final int chart_settings_max_width = R.dimen.chart_settings_max_width;
    public static final int chart_settings_peek_height = R.dimen.chart_settings_peek_height;
    public static final int conditionsSummaryMarginBottom = R.dimen.conditionsSummaryMarginBottom;
    public static final int conditionsSummaryTextSize = R.dimen.conditionsSummaryTextSize;
    public static final int conditionsTextSize = R.dimen.conditionsTextSize;
    public static final int conditionsTextSizeCompact = R.dimen.conditionsTextSizeCompact;
    public static final int conditionsTitleMarginBottom = R.dimen.conditionsTitleMarginBottom;
    public static final int conditionsTitleMarginTop = R.dimen.conditionsTitleMarginTop;
    public static final int count_icon_padding = R.dimen.count_icon_padding;
    public static final int count_icon_size = R.dimen.count_icon_size;
    public static final int decoration_offset = R.dimen.decoration_offset;
    public static final int defaultPadding = R.dimen.defaultPadding;
    public static final int description_text_size = R.dimen.description_text_size;
    public static final int description_text_size_selected = R.dimen.description_text_size_selected;
    public static final int dialog_max_width = R.dimen.dialog_max_width;
    public static final int disclosure_top_padding = R.dimen.disclosure_top_padding;
    public static final int dividend_padding = R.dimen.dividend_padding;
    public static final int dividerWidth = R.dimen.dividerWidth;
    public static final int field_default = R.dimen.field_default;
    /**
     * field_highlight is taken from R.color, not R.dimen, so it has to be read with a colour
     * lookup. A dimension call on it throws Resources.NotFoundException because the resource type
     * does not match.
     */
    public static final int field_highlight = R.color.field_highlight;
    public static final int fixed_column_width = R.dimen.fixed_column_width;
    /**
     * fontScale and fontSize are dimen ids too. Whatever number they hold is read as a dimension,
     * through getDimension or getDimensionPixelSize.
     */
    public static final int fontScale = R.dimen.fontScale;
    public static final int fontSize = R.dimen.fontSize;
    public static final int g = R.dimen.g;
    public static final int groupCornerRadius = R.dimen.groupCornerRadius;
    public static final int h = R.dimen.h;
    public static final int headerPaddingBottom = R.dimen.headerPaddingBottom;
    public static final int headerPaddingTop = R.dimen.headerPaddingTop;
    public static final int header_cell_padding = R.dimen.header_cell_padding;
    public static final int header_cell_top_padding = R.dimen.header_cell_top_padding;
    public static final int i = R.dimen.i;
    public static final int ibAlgoModeSpacing = R.dimen.ibAlgoModeSpacing;
    public static final int ibAlgoRowPadding = R.dimen.ibAlgoRowPadding;
    public static final int j = R.dimen.j;
    public static final int k = R.dimen.k;
    public static final int l = R.dimen.l;
    public static final int labelGap = R.dimen.labelGap;
    public static final int legend_padding = R.dimen.legend_padding;
    public static final int legend_spacing = R.dimen.legend_spacing;
    public static final int legend_text_size = R.dimen.legend_text_size;
    /**
     * limit_row_height and split_row_height are separate ids, so each of these row kinds reads its
     * own height.
     */
    public static final int limit_row_height = R.dimen.limit_row_height;
    public static final int list_editor_height = R.dimen.list_editor_height;
    public static final int list_item_gap = R.dimen.list_item_gap;
    public static final int midpriceStartPadding = R.dimen.midpriceStartPadding;
    public static final int midpriceVerticalPadding = R.dimen.midpriceVerticalPadding;
    public static final int negative_decoration = R.dimen.negative_decoration;
    public static final int orderChildGapUnit = R.dimen.orderChildGapUnit;
    public static final int positive_decoration = R.dimen.positive_decoration;
    public static final int preference_icon_size = R.dimen.preference_icon_size;
    /**
     * primary_color and secondary_color come from R.color, as field_highlight does, and are read
     * as colours.
     */
    public static final int primary_color = R.color.primary_color;
    public static final int progress_text_margin = R.dimen.progress_text_margin;
    public static final int progress_text_size = R.dimen.progress_text_size;
    public static final int scrollTolerance = R.dimen.scrollTolerance;
    public static final int secondary_color = R.color.secondary_color;
    public static final int sort_indicator_padding = R.dimen.sort_indicator_padding;
    public static final int sort_indicator_text_size = R.dimen.sort_indicator_text_size;
    public static final int split_row_height = R.dimen.split_row_height;
    public static final int studyDotMaxRadius = R.dimen.studyDotMaxRadius;
    public static final int studyDotMinRadius = R.dimen.studyDotMinRadius;
    public static final int studyLineWidth = R.dimen.studyLineWidth;
    public static final int studyRowPadding = R.dimen.studyRowPadding;
    /**
     * swipe_min_distance and swipe_min_velocity are both dimen ids. Each is read through Resources
     * as a density-scaled number, even though one of them is named a velocity.
     */
    public static final int swipe_min_distance = R.dimen.swipe_min_distance;
    public static final int swipe_min_velocity = R.dimen.swipe_min_velocity;
    public static final int tooltipCutoutSize = R.dimen.tooltipCutoutSize;
    public static final int tooltip_elevation = R.dimen.tooltip_elevation;
    public static final int tooltip_offset = R.dimen.tooltip_offset;
    public static final int tooltip_side_margin = R.dimen.tooltip_side_margin;
    public static final int touch_target_extension = R.dimen.touch_target_extension;
    public static final int vertical_text_scroll_inset = R.dimen.vertical_text_scroll_inset;
    public static final int vertical_text_size = R.dimen.vertical_text_size;
    public static final int wheel_dialog_margin = R.dimen.wheel_dialog_margin;
    public static final int wheel_item_height = R.dimen.wheel_item_height;
    public static final int wheel_text_size = R.dimen.wheel_text_size;

    /**
     * The private constructor means the class offers only its static ids.
     */
    private DimenRes() {
    }
}
