package logic;

import model2.ListViewModel;

import scannerdata.ScannerTypeEntry;

/**
 * The table of one scanner's results, as its helper (ScannerTableHelper) sees it: the scanner it
 * shows (its type entry, or the text of a scanner kept as a blob), and where the results go.
 */
public interface ScannerTableOwner {

    ListViewModel getModel();

    /** The scanner's type entry, or null for a scanner kept as a blob. */
    ScannerTypeEntry getDetails();

    /** The blob text of the scanner, or null for a scanner with a type entry. */
    String getDescription();

    /** The contracts (conid@exchange) that the scanner found, in its order. */
    void shareData(String[] ids);

    /** The helper's titles changed. */
    void refresh();
}
