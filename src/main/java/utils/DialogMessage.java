package utils;

/**
 * The text a message dialog shows.
 */
public interface DialogMessage {

    CharSequence getText();
}
