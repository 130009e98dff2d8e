/*
 * Draws a position row's clarification indicator in a column that has no header view: the default
 * TableColumn constructor passes header id -1, so applyWidths skips it. The holder finds the
 * clarification view once per row view. On bind it gives the row's callback to
 * ClarificationUiLogic and shows the row's single clarification key with the POSITION origin.
 */
package atws.shared.ui.table;

import android.view.View;

import app.theme.ClarificationUiLogic;

import crypto.ContractClarificationOrigin;

import java.util.Arrays;

import model2.ColumnModelBase;

import resources.ViewIds;

public class PositionColumn2 extends TableColumn {

    @Override
    public CellHolder createViewHolder(View v) {
        return new PositionViewHolder(v);
    }

    public static class PositionViewHolder extends CellHolder {

        public final ClarificationUiLogic clarificationLogic;
        public final View clarificationView;

        public PositionViewHolder(View convertView) {
            super(convertView);
            // Both the view reference and the logic object use the same clarification view id
            // inside the row.
            clarificationView = convertView.findViewById(ViewIds.clarification);
            clarificationLogic = new ClarificationUiLogic(convertView, ViewIds.clarification);
        }

        @Override
        public View createRowView(View convertView, ColumnModelBase cmb) {
            // The clarification view is the cell's view, whichever row is passed in.
            return clarificationView;
        }

        @Override
        public void bind(ColumnModelBase item) {
            // Only rows that implement PositionItem are bound. Any other row leaves the holder as
            // it was last bound.
            if (item instanceof PositionItem) {
                PositionItem positionItem = (PositionItem) item;
                // The listener is set before showAll, so the row's callback is in place for the
                // keys shown below.
                clarificationLogic.setListener(positionItem.getClarificationCallback());
                clarificationLogic.showAll(Arrays.asList(positionItem.getClarificationKey()), ContractClarificationOrigin.POSITION);
            }
        }
    }

    public interface PositionItem {
        String getClarificationKey();
        ClarificationUiLogic.ClarificationCallback getClarificationCallback();
    }
}
