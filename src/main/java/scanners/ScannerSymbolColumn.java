package scanners;

import atws.shared.ui.table.TextColumn;

/** The scanned instrument's symbol and exchange. */
public class ScannerSymbolColumn extends TextColumn {

    public ScannerSymbolColumn(String key, int width) {
        super(key, width);
    }
}
