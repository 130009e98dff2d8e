package atws.activity.navmenu;

import account.Account2;

import java.util.Collections;
import java.util.List;

/**
 * The impact menu's warning row of a low excess liquidity: it carries the compliance annotation of
 * the excess liquidity figure.
 */
public final class ExcessLiquidityMenuItem implements NavMenuItem {

    public final Account2 annotation;

    public ExcessLiquidityMenuItem(Account2 annotation) {
        this.annotation = annotation;
    }

    @Override
    public NavMenuItem.Type getType() {
        return NavMenuItem.Type.EXCESS_LIQUIDITY;
    }

    @Override
    public List getChildren() {
        return Collections.emptyList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
