/*
 * Defines the time-in-force values an order can carry, each with a code, a display name and a
 * supported flag, and resolves input text to them. Lookups scan ALL_VALUES, matching the code
 * exactly or the display name ignoring case; unknown text gives either a new ad hoc value or DAY.
 * Equality and hashing use the code alone, so an ad hoc value with a known code equals the
 * constant.
 */
package orders;

import strings.AppStrings;
import text.StringUtils;

public class TimeInForce {
    /**
     * NONE has a single-space code and display name and is marked unsupported; every value built
     * with the two-argument constructor is supported.
     */
    public final static TimeInForce NONE = new TimeInForce(" ", " ", false);
    public final static TimeInForce DAY = new TimeInForce("DAY", AppStrings.get(AppStrings.DAY));
    public final static TimeInForce GTC = new TimeInForce("GTC", AppStrings.get(AppStrings.GTC));
    public final static TimeInForce GTD = new TimeInForce("GTD", AppStrings.get(AppStrings.GTD));
    public final static TimeInForce OPG = new TimeInForce("OPG", AppStrings.get(AppStrings.OPG));
    public final static TimeInForce ORTH = new TimeInForce("ORTH", "ORTH");
    public final static TimeInForce USE_ALGO = new TimeInForce("USE_ALGO", "USE_ALGO");
    public final static TimeInForce IOC = new TimeInForce("IOC", AppStrings.get(AppStrings.IOC));
    public final static TimeInForce PAX = new TimeInForce("PAX", AppStrings.get(AppStrings.PAX));
    public final static TimeInForce DTC = new TimeInForce("DTC", AppStrings.get(AppStrings.DTC));
    public final static TimeInForce GTX = new TimeInForce("GTX", AppStrings.get(AppStrings.GTX));
    public final static TimeInForce FOK = new TimeInForce("FOK", AppStrings.get(AppStrings.FOK));
    public final static TimeInForce AUC = new TimeInForce("AUC", AppStrings.get(AppStrings.AUC));
    /** The TIF that a code nobody knows falls back to (fromCode). */
    public final static TimeInForce DEFAULT = DAY;
    /** The TIF that suits a conditional order: it stays until its conditions are met. */
    public final static TimeInForce PREFERRED = GTC;

    /**
     * Order matters: the first value whose code or display name matches wins.
     */
    public static final TimeInForce[] ALL_VALUES = new TimeInForce[]{
            DAY, GTC, GTD, OPG, IOC, DTC, GTX, FOK, AUC, NONE, ORTH, USE_ALGO, PAX};
    public static final TimeInForce[] DAY_AND_GTC = new TimeInForce[]{DAY, GTC};


    public final String value;
    public final boolean supported;
    public final String displayName;

    public TimeInForce(String value, String displayName) {
        this(value, displayName, true);
    }

    public TimeInForce(String value, String displayName, boolean supported) {
        this.value = value;
        this.displayName = displayName;
        this.supported = supported;
    }

    /**
     * "ORTH" matches ORTH by code and "orth" by display name. Unknown text such as "XYZ" gives a
     * new supported value with code and display name "XYZ" when returnAsIs is true, otherwise DAY.
     * A null code matches nothing and, with returnAsIs, gives a value with a null code.
     */
    public static TimeInForce fromCode(String code, boolean returnAsIs) {
        for (int i = 0; i < ALL_VALUES.length; i++) {
            TimeInForce timeInForce = ALL_VALUES[i];
            if (timeInForce.getCode().equals(code) || timeInForce.getDisplayName().equalsIgnoreCase(code)) {
                return timeInForce;
            }
        }
        if (returnAsIs) {
            return new TimeInForce(code, code);
        } else {
            return DAY;
        }
    }

    /**
     * Uses the same matching rule as fromCode, so it is true exactly when fromCode would return a
     * listed value.
     */
    public static boolean isKnown(String code) {
        for (int i = 0; i < ALL_VALUES.length; i++) {
            TimeInForce timeInForce = ALL_VALUES[i];
            if (timeInForce.getCode().equals(code) || timeInForce.getDisplayName().equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCode() {
        return value;
    }

    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        TimeInForce tif = (TimeInForce) object;
        return StringUtils.equals(getCode(), tif.getCode());
    }

    /**
     * Hashes the code, as equals compares it, with 0 for a null code.
     */
    public int hashCode() {
        return getCode() == null ? 0 : getCode().hashCode();
    }

    public String toString() {
        return value + ";supported=" + supported;
    }

}
