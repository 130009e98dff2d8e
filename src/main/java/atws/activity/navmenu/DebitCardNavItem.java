package atws.activity.navmenu;

import actions.DebitCardInfo;

import atws.shared.ui.ExpandableTreeAdapter;

import java.util.Collections;

/**
 * A card row of the debit cards section; clicking it opens the card's pre-authorisation screen
 * (NavMenuDrawerBase.onMenuItemClicked).
 */
public class DebitCardNavItem extends ExpandableTreeAdapter.BaseTreeNode implements NavMenuItem, DebitCardInfo {

    private final DebitCardInfo m_card;

    public DebitCardNavItem(DebitCardInfo card) {
        super(Collections.emptyList());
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
}
