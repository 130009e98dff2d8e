package scannerdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An instrument that can be scanned (e.g. US stocks) with the scanner types offered for it. */
public class InstrumentScanners implements SubscriptionEntry {
    private final String m_code;
    private final String m_label;
    private final List m_scannerTypes;

    public InstrumentScanners(String code, String label, List scannerTypes) {
        m_code = code;
        m_label = label;
        m_scannerTypes = scannerTypes == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList(scannerTypes));
    }

    @Override
    public String getCode() { return m_code; }

    @Override
    public String getLabel() { return m_label; }

    /** The scanner types (SubscriptionEntry) of this instrument. */
    public List getScannerTypes() { return m_scannerTypes; }

    /** The label of the scanner type with the code, or null. */
    public String scannerTypeLabel(String typeCode) {
        int index = ScannerUtils.indexOfCode(m_scannerTypes, typeCode);
        return index >= 0 ? ((SubscriptionEntry) m_scannerTypes.get(index)).getLabel() : null;
    }

    @Override
    public String toString() { return "InstrumentScanners[" + m_code + "]"; }
}
