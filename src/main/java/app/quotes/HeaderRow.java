package app.quotes;

/**
 * The row that closes a quotes page: it holds no contract.
 */
public class HeaderRow extends QuoteRow {

    public HeaderRow() {
        super(null);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    /**
     * The closing row is the page's placeholder (its add, empty and loading texts): the table gives it the
     * placeholder view type (BaseFixedColumnTableRowAdapter.accepts) and the fake row layout.
     */
    @Override
    public boolean getSize() {
        return true;
    }
}
