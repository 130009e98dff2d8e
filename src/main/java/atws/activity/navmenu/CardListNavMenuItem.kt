/*
 * A menu entry that carries an array of debit card records. It uses the full card list title as
 * its key and the short title as its display title.
 */
package atws.activity.navmenu

import actions.DebitCardInfo
import atws.app.R
import app.resources2.ResourceStrings

class CardListNavMenuItem(val cards: Array<DebitCardInfo>) : NavMenuItemDescriptor(
    ResourceStrings.getString(R.string.LORVAVIA_DEBITCARD_BANKING_CARDLIST_TITLE),
    ResourceStrings.getString(R.string.LORVAVIA_DEBITCARD_BANKING_CARDLIST_TITLE_SHORT)
)
