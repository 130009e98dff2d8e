package scannerdata;

/** A scanner in the user's list: one built from an instrument and type, or a cloud scanner blob. */
public interface ScannerItem {
    /** True for a cloud scanner, whose definition is an opaque blob. */
    boolean isBlob();

    String getName();
}
