package scannerdata;

/** A scanner that the user built from an instrument and a scanner type. */
public class ScannerEntry implements ScannerItem {
    private final ScannerTypeEntry m_type;
    private final InstrumentScanners m_instrument;

    public ScannerEntry(ScannerTypeEntry type, InstrumentScanners instrument) {
        m_type = type;
        m_instrument = instrument;
    }

    /**
     * Names a new scanner after its instrument and scanner type, e.g. "US Stocks / Top % Gainers",
     * once the type code is set. A name that is already there stays.
     */
    public void initialize() {
        if (m_type.getName() != null) {
            return;
        }
        String typeLabel = m_instrument.scannerTypeLabel(m_type.getCode());
        m_type.setName(m_instrument.getLabel() + " / " + (typeLabel != null ? typeLabel : m_type.getCode()));
    }

    @Override
    public boolean isBlob() { return false; }

    @Override
    public String getName() { return m_type.getName(); }

    public ScannerTypeEntry getTypeEntry() { return m_type; }

    public ScannerTypeEntry getScannerType() { return m_type; }

    public InstrumentScanners getInstrument() { return m_instrument; }

    @Override
    public String toString() { return "ScannerEntry[" + getName() + "]"; }
}
