package utils;

/**
 * URL query helpers (UrlParams) under this name.
 */
public class UrlUtils extends UrlParams {

    /** Closes the query of a composed URL. */
    public static StringBuilder appendParams(StringBuilder sb) {
        return endQuery(sb);
    }
}
