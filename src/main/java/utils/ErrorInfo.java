/*
 * Immutable title and message, readable through the public final fields or the getters; toString
 * joins them as "title: message", printing null as "null".
 */
package utils;

/**
 * An error to show: its title and message.
 */
public class ErrorInfo {

    public final String title;
    public final String message;

    public ErrorInfo(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return title + ": " + message;
    }
}
