/*
 * Presents a scanner type entry as a cloud quote: the name and description come from the entry,
 * the symbol and exchange are null, the item lists are empty, and the setters do nothing.
 */
package atws.shared.fenlemex;

import atws.shared.activity.quotes.QuotePageType;

import java.util.Collections;
import java.util.List;

import scannerdata.ScannerTypeEntry;

/**
 * Cloud quote entry of a scanner page
 */
public class ScannerCloudStub implements fenlemex.CloudQuote {

    /**
     * Source of the name and description; it cannot be changed after construction.
     */
    public final ScannerTypeEntry session;

    public ScannerCloudStub(ScannerTypeEntry session) {
        this.session = session;
    }

    @Override
    public void setSymbol(String symbol) {
        // not supported
    }

    @Override
    public QuotePageType getPageType() {
        return QuotePageType.SCANNER;
    }

    @Override
    public List getChildren() {
        return Collections.emptyList();
    }

    @Override
    public void setDescription(String description) {
        // not supported
    }

    @Override
    public String getDescription() {
        // The entry's description is turned into a string with toString on every call.
        return session.getDescription().toString();
    }

    @Override
    public boolean isActive() {
        // A scanner stub is never reported as active.
        return false;
    }

    @Override
    public String getSymbol() {
        return null;
    }

    @Override
    public String getExchange() {
        return null;
    }

    @Override
    public List getAllItems() {
        return Collections.emptyList();
    }

    @Override
    public String getName() {
        return session.getName();
    }
}
