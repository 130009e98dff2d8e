package app.navigation;

import atws.shared.columnchooser.ColumnDescriptor;

/**
 * Provides text for a column described by a {@link ColumnDescriptor}.
 */
public interface ColumnTitleProvider {
    /**
     * Both methods take a column index and descriptor; formatCell returns formatted text.
     */
    String getCellText(int columnIndex, ColumnDescriptor columnDescriptor);

    String formatCell(int columnIndex, ColumnDescriptor columnDescriptor);
}
