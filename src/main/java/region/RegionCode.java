/*
 * Normalizes the code once, in the constructor, by trimming and upper-casing it; null becomes
 * empty, so equals and hashCode never meet a null.
 */
package region;

import java.util.Locale;

/**
 * A region's code, compared without case.
 */
public class RegionCode {

    public final String code;

    public RegionCode(String code) {
        // Locale.US keeps the upper-casing the same whatever the device's default locale.
        this.code = code == null ? "" : code.trim().toUpperCase(Locale.US);
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RegionCode && ((RegionCode) o).code.equals(code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}
