/*
 * Models a quote row in the edit list that carries its own selection flag and is keyed by its
 * persistent item's local id. Rows whose row type is hidden show a description built from their
 * storage key in place of the usual name. isHiddenRow also flags rows whose sec type is in
 * SecType's optional list, and the edit screen can draw such rows as blanks.
 */
package atws.activity.quotes.edit;

import fenlemex.WatchlistStorageMessage;
import contracts.QuotePersistentItem;
import app.quotes.QuoteRow;
import app.contracts.SecType;
import app.table.KeyedTableRow;

public class QuoteEditRow extends QuoteRow implements KeyedTableRow {


    public boolean selected;

    public QuoteEditRow( QuotePersistentItem item, final boolean selected ) {
        super( item );
        this.selected = selected;
    }

    public boolean isHiddenRow() {
        boolean isHidden = getSource().getRowType().isHidden();
        if (!isHidden) { // otherwise check the row's sec type
            String secType = getSecType();
            isHidden = SecType.isInOptionalList(SecType.fromCode(secType));
        }

        return isHidden;
    }

    @Override
    public String getFormattedName( boolean external ) {
        QuotePersistentItem item = getSource();
        WatchlistStorageMessage.WatchlistRowType rowType = item.getRowType();
        if( rowType.isHidden() ) {
            // Hidden rows have no regular contract name to format, so the row type describes them
            // from the storage key.
            return rowType.createDescription( item.getStorageKey() );
        }
        return super.getFormattedName( external );
    }

    @Override
    public String getKey() {
        // Same id that constructFromQuoteItemId matches on, so saved keys resolve back to these
        // rows.
        return getSource().getLocalId();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected( boolean select ) {
        selected = select;
    }
}
