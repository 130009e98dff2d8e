/*
 * Callback through which a table column asks whether a column filter matches, reports that the
 * sort state changed, and tests whether a row passes.
 */
package atws.shared.ui.table;

import model2.ColumnModelBase;

public interface ColumnListener {

    boolean matches(TableColumn column, Boolean filterVal, boolean exactMatch, boolean eq);

    void onSortStateChanged();

    boolean accepts(ColumnModelBase item);
}
