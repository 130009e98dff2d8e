package model2;

/**
 * A table row that shows an error message in place of data.
 */
public class ErrorItem extends ScannerRowBase {

    public final String message;

    public ErrorItem(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
