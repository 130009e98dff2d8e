package app.portfolio.rows;

import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;

/** The info icon of the tappable values column: a tap on it explains the column in a tooltip. */
public class TooltipHolder {
    private TextTooltip m_tooltip;

    /** Binds the info icon inside the anchor (again after a change such as accessibility); nothing without one. */
    public void setup(View anchor, BaseActivity<?> activity) {
        final View info = anchor == null ? null : anchor.findViewById(R.id.tappable_info);
        if (info == null || activity == null) {
            return;
        }
        info.setOnClickListener(v -> {
            if (m_tooltip != null) {
                m_tooltip.dismiss();
            }
            m_tooltip = new TextTooltip(activity, "", activity.getString(R.string.IMPACT_PORTFOLIO_TAPPABLE_COLUMN_INFO),
                    BaseUIUtil.dpToPx(8), TextTooltip.HighlightMode.NONE, TooltipType.DUMMY, false);
            activity.showTooltip(m_tooltip, info);
        });
    }
}
