/*
 * Hands the text to UrlParams.encode and returns its result unchanged.
 */
package utils;

/**
 * URL-encodes texts (UTF-8).
 */
public class StringEncoding {

    public static String encode(String s) {
        return UrlParams.encode(s);
    }
}
