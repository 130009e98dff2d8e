package atws.activity.navmenu;

import actions.DebitCardInfo;

import java.util.Collections;
import java.util.List;

/**
 * A card row of the debit cards section; clicking it opens the card's pre-authorisation screen
 * (NavMenuDrawerBase.onMenuItemClicked).
 */
public class DebitCardNavItem implements NavMenuItem, DebitCardInfo {

    private final DebitCardInfo m_card;

    public DebitCardNavItem(DebitCardInfo card) {
        m_card = card;
    }

    @Override
    public String getCardId() {
        return m_card.getCardId();
    }

    @Override
    public NavMenuItem.Type getType() {
        return NavMenuItem.Type.DEBIT_CARD;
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
