package atws.activity.navmenu;

import account.Account2;

import atws.shared.ui.ExpandableTreeAdapter;

import java.util.Collections;

/**
 * The impact menu's warning row of a low excess liquidity: it carries the compliance annotation of
 * the excess liquidity figure.
 */
public final class ExcessLiquidityMenuItem extends ExpandableTreeAdapter.BaseTreeNode implements NavMenuItem {

    public final Account2 annotation;

    public ExcessLiquidityMenuItem(Account2 annotation) {
        super(Collections.emptyList());
        this.annotation = annotation;
    }

    @Override
    public NavMenuItem.Type getType() {
        return NavMenuItem.Type.EXCESS_LIQUIDITY;
    }
}
