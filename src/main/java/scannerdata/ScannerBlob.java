package scannerdata;

/** A cloud scanner: its display name and the definition payload that the server runs. */
public class ScannerBlob implements ScannerItem {
    private final String m_name;
    private String m_payload;

    public ScannerBlob(String name, String payload) {
        m_name = name;
        m_payload = payload;
    }

    @Override
    public boolean isBlob() { return true; }

    @Override
    public String getName() { return m_name; }

    public String getScannerName() { return m_name; }

    public String getPayload() { return m_payload; }

    public String getBlob() { return m_payload; }

    public void setPayload(String payload) { m_payload = payload; }

    @Override
    public String toString() { return "ScannerBlob[" + m_name + "]"; }
}
