package scannerdata;

import java.util.List;

/** Finds a scanner in the user's list. */
public class ScannerLookup {
    /**
     * The index of the scanner with the name that scans the instrument; a blob matches by name
     * alone. -1 when none does.
     */
    public static int findIndex(List items, String name, String instrumentCode) {
        if (items == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            ScannerItem item = (ScannerItem) items.get(i);
            if (!ScannerUtils.equal(item.getName(), name)) {
                continue;
            }
            if (item.isBlob() || ScannerUtils.equal(((ScannerEntry) item).getTypeEntry().getInstrument(), instrumentCode)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the entry with the scanner type code and name, or -1. */
    public static int indexOf(List items, String code, String name) {
        if (items == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            ScannerItem item = (ScannerItem) items.get(i);
            if (!item.isBlob()) {
                ScannerTypeEntry type = ((ScannerEntry) item).getTypeEntry();
                if (ScannerUtils.equal(type.getCode(), code) && ScannerUtils.equal(type.getName(), name)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
