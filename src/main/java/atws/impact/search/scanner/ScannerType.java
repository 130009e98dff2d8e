/*
 * Defines the two scanner kinds. Each one pairs a display name and two short identifiers, one for
 * filters and one for instruments, with the string resource IDs for its title and action text.
 * Each constant's fields are final. getEntries exposes all the constants as an EnumEntries list
 * built once in the static initializer from values().
 */
package atws.impact.search.scanner;

import resources.StringIds;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScannerType {
    /**
     * Constructor arguments come in this order: display name, filters identifier, instruments
     * identifier, title string ID, action string ID.
     */
    STOCKS("Stocks", "SM", "SQ", StringIds.SCANNER_STOCKS_TITLE, StringIds.SCANNER_STOCKS_ACTION),
    ETFS("ETFS", "EM", "EQ", StringIds.SCANNER_ETFS_TITLE, StringIds.SCANNER_ETFS_ACTION);

    private static final EnumEntries<ScannerType> $ENTRIES;
    private final int m_actionStringId;
    private final String m_filtersFixId;
    private final String m_instrumentsFixId;
    private final String m_name;
    private final int m_titleStringId;

    private ScannerType(String m_name, String m_filtersFixId, String m_instrumentsFixId, int m_titleStringId, int m_actionStringId) {
        this.m_name = m_name;
        this.m_filtersFixId = m_filtersFixId;
        this.m_instrumentsFixId = m_instrumentsFixId;
        this.m_titleStringId = m_titleStringId;
        this.m_actionStringId = m_actionStringId;
    }

    public final String getDisplayName() {
        return this.m_name;
    }

    public final String getFiltersFixId() {
        return this.m_filtersFixId;
    }

    public final String getInstrumentsFixId() {
        return this.m_instrumentsFixId;
    }

    public final int getTitleStringId() {
        return this.m_titleStringId;
    }

    public final int getActionStringId() {
        return this.m_actionStringId;
    }

    public static EnumEntries<ScannerType> getEntries() {
        return $ENTRIES;
    }

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
