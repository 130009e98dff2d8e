package atws.activity.navmenu;

import actions.DebitCardInfo;

/**
 * The expandable debit cards section of the menu: one child row per card of the card list.
 */
public class DebitCardsMenuItem extends ExpandableMenuItemBase {

    public DebitCardsMenuItem(CardListNavMenuItem cards) {
        super(NavMenuItem.Type.EXPANDABLE, cards);
        for (DebitCardInfo card : cards.getCards()) {
            m_children.add(new DebitCardNavItem(card));
        }
    }
}
