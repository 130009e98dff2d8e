/*
 * Fixed set of nine P&L types. Each has a numeric code, a label and description (mostly from
 * AppStrings) and a flag for whether P&L is enabled. VALUES lists all nine and is the array that
 * fromLabel and fromId search; PRIMARY_TYPES is a four-member subset. Lookups scan linearly and
 * return null when nothing matches.
 */
package app.alerts;

import strings.AppStrings;

public class PnlType {
    public static PnlType ACCOUNT = new PnlType(1, AppStrings.get( AppStrings.PNL_ACCOUNT ), AppStrings.get( AppStrings.PNL_ACCOUNT_DESCRIPTION ),true);
    public static PnlType DAILY = new PnlType(2, AppStrings.get( AppStrings.PNL_DAILY ), AppStrings.get( AppStrings.PNL_DAILY ),false);
    public static PnlType UNREALIZED = new PnlType(3, AppStrings.get( AppStrings.PNL_UNREALIZED ), AppStrings.get( AppStrings.PNL_UNREALIZED ),true);
    public static PnlType REALIZED = new PnlType(4, AppStrings.get( AppStrings.PNL_REALIZED ), AppStrings.get( AppStrings.PNL_REALIZED ),true);
    public static PnlType DAY = new PnlType(5, AppStrings.get( AppStrings.PNL_DAY ), AppStrings.get( AppStrings.PNL_DAY_DESCRIPTION ),true);
    public static PnlType TOTAL = new PnlType(6, AppStrings.get( AppStrings.PNL_TOTAL ), AppStrings.get( AppStrings.PNL_TOTAL ),false);
    public static PnlType SUMMARY = new PnlType( 7 , AppStrings.get( AppStrings.PNL_SUMMARY ), AppStrings.get( AppStrings.PNL_SUMMARY ),false);
    public static PnlType MTA_POSITION = new PnlType( 8, "MTA position", "MTA position" ,false);
    public static PnlType MTA_ACCOUNT = new PnlType( 9, "MTA account", "MTA Daily PNL" ,false);


    /**
     * The order here differs from code order: DAY comes before REALIZED and MTA_ACCOUNT before
     * MTA_POSITION. Lookups return the first match in this order.
     */
    public static PnlType[] VALUES = new PnlType[] {
        ACCOUNT,
        DAILY,
        UNREALIZED,
        DAY,
        REALIZED,
        TOTAL,
    MTA_ACCOUNT,
    MTA_POSITION,
    SUMMARY
    };

    /**
     * These are exactly the four types built with pnlEnabled true, in a different order from
     * VALUES.
     */
    public static PnlType[] PRIMARY_TYPES = new PnlType[]{
            ACCOUNT,
            DAY,
            REALIZED,
            UNREALIZED};
    
    public final int code;
    public final String label;
    public final String description;
    public final boolean pnlEnabled;

    public PnlType(int code, String label, String description, boolean pnlEnabled) {
        this.code = code;
        this.label = label;
        this.description = description;
        this.pnlEnabled = pnlEnabled;
    }

    public static PnlType[] getPrimaryTypes() {
        return PRIMARY_TYPES;
    }

    public static PnlType fromLabel(String label) {
        for (int i=0; i<PnlType.VALUES.length; i++) {
            // Labels come from AppStrings, so a match depends on the current text; a null argument
            // matches nothing and yields null.
            if (PnlType.VALUES[i].getLabel().equals(label)) {
                return PnlType.VALUES[i];
            }
        }
        return null;
    }

    public static PnlType fromId(int id) {
        for (int i=0; i<PnlType.VALUES.length; i++) {
            // Example: fromId(5) finds DAY at index 3 of VALUES, while fromId(0) or any code above
            // 9 returns null.
            if (PnlType.VALUES[i].getId() == id) {
                return PnlType.VALUES[i];
            }
        }
        return null;
    }

    public String getDescription() {return description;}

    public String getLabel() {return label;}

    public int getId() {return code;}

    public boolean isPnlEnabled() {
        return pnlEnabled;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
