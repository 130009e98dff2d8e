package app.impact3;

import app.carbon.CarbonOffsetsDataManager;

import atws.activity.navmenu.NavMenuItem;
import atws.activity.navmenu.NavMenuItemDescriptor;

import impact.ImpactNavItem;

/**
 * The carbon offsets row of the impact navigation menu: its descriptor, and the offsets of the current account
 * for this year once they are loaded (null before that, and after an error or an account change).
 */
public class CarbonOffsetsItem extends ImpactNavItem {

    private CarbonOffsetsDataManager.ImpactData m_offsets;

    public CarbonOffsetsItem(NavMenuItemDescriptor descriptor) {
        super(descriptor, NavMenuItem.Type.CARBON_OFFSETS);
    }

    public void setData(CarbonOffsetsDataManager.ImpactData offsets) {
        m_offsets = offsets;
    }

    public CarbonOffsetsDataManager.ImpactData getOffsets() {
        return m_offsets;
    }

    /** No offsets are loaded: the row shows its plain title. */
    public boolean isEmpty() {
        return m_offsets == null;
    }
}
