package utils;

/**
 * The delimiter tokenizer (text.DelimitedTokenizer) under this package's name.
 */
public class DelimitedTokenizer extends text.DelimitedTokenizer {

    public DelimitedTokenizer(String text, String delimiter) {
        super(text, delimiter);
    }
}
