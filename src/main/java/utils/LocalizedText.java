package utils;

/**
 * A text for the user, already in the user's language.
 */
public class LocalizedText {

    public final CharSequence text;

    public LocalizedText(CharSequence text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return String.valueOf(text);
    }
}
