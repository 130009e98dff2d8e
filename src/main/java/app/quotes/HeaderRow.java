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
}
