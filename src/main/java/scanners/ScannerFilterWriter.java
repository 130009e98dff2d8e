package scanners;

import java.util.List;

import scannerdata.SubscriptionEntry;

/**
 * Writes the filters of a scanner as the value of its SCANNER_FILTER field: "code=value" for each
 * filter, in order, separated by ';'. A filter without a code is left out.
 */
public final class ScannerFilterWriter {

    public static final char PAIR_SEPARATOR = ';';
    public static final char VALUE_SEPARATOR = '=';

    private ScannerFilterWriter() {
    }

    public static StringBuffer append(List filters, StringBuffer sb) {
        if (filters == null) {
            return sb;
        }
        boolean first = true;
        for (Object o : filters) {
            SubscriptionEntry filter = (SubscriptionEntry) o;
            if (filter == null || filter.getCode() == null || filter.getCode().isEmpty()) {
                continue;
            }
            if (!first) {
                sb.append(PAIR_SEPARATOR);
            }
            sb.append(filter.getCode()).append(VALUE_SEPARATOR).append(filter.getLabel() == null ? "" : filter.getLabel());
            first = false;
        }
        return sb;
    }
}
