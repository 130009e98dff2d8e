package alerts;

import java.util.Collections;
import java.util.List;

import app.resources2.ResourceStrings;

import resources.StringIds;

/**
 * The exchange a price condition of an alert watches, as the condition editor's exchange spinner
 * lists it. ANY has the alerts' wildcard code "*" (any exchange).
 */
public final class Exchange {
    public static final Exchange ANY = new Exchange("*");

    private static final List<Exchange> ALL = Collections.singletonList(ANY);

    private final String code;

    private Exchange(String code) {
        this.code = code;
    }

    public static List<Exchange> getAll() {
        return ALL;
    }

    /** The listed exchange of the code; ANY for an unknown or missing code. */
    public static Exchange fromCode(String code) {
        for (Exchange exchange : ALL) {
            if (exchange.code.equals(code)) {
                return exchange;
            }
        }
        return ANY;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return this == ANY ? ResourceStrings.getString(StringIds.ALL) : code;
    }
}
