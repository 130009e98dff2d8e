package messages;

/**
 * Thrown when the data entered for a request can't be sent; the message is shown to the user.
 */
public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
