package scannerfilters;

import melneno.BaseDialog;

/** The request for the scanner filters of an explore list (the dialect named by its code), answered as JSON. */
public class ScannerFiltersRequest extends BaseDialog {
    public ScannerFiltersRequest(String dialect) {
        super(dialect);
    }
}
