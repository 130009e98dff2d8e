/*
 * One row of the scanner list. Type 0 holds a scanner item; types 1 to 4 are header rows for the
 * scanners section title, the cloud section title, the cloud-not-loaded note and the cloud-empty
 * note.
 */
package app.scanner;

import app.resources2.ResourceStrings;

import model2.ScannerRowBase;

import resources.StringIds;

import scannerdata.ScannerItem;

public class ScannerRow extends ScannerRowBase {

    public final ScannerItem item;
    public final int type;
    private boolean header;

    public ScannerRow(ScannerItem scannerItem, int rowType) {
        item = scannerItem;
        type = rowType;
        // Type 0 rows show a scanner, all other types are header rows
        if(type != 0) {
            setHeader(true);
        }
    }

    /**
     * True only for a row that holds a blob.
     */
    public boolean isValid() {
        return item != null ? item.isBlob() : false;
    }

    public ScannerItem getItem() {
        return item;
    }

    public String getTitle() {
        switch(type) {
            case 3:
                return ResourceStrings.getString(StringIds.cloud_not_loaded);

            case 1:
                return ResourceStrings.getString(StringIds.scanners_section_title);

            case 2:
                return ResourceStrings.getString(StringIds.cloud_section_title);

            case 4:
                return ResourceStrings.getString(StringIds.cloud_empty);

            // Only type 0 reads the item, which must be non-null there.
            case 0:
                return item.getName();
        }
        // Unknown type codes give an empty title.
        return "";
    }

    public int getType() {
        return type;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public boolean isHeader() {
        return header;
    }
}
