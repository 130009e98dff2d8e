/*
 * Lists the security types the alerts code offers, with NONE first as the choice for all types,
 * and maps between these entries and type codes. fromString turns a code or the all-types label
 * into an entry and falls back to NONE for anything unknown. isSupported builds on it to test a
 * model type.
 */
package app.alerts;

import strings.AppStrings;

/**
 * Wraps app.contracts.SecType with an optional display label. NONE has no model type and stands for all
 * types.
 */
public class SecType {
    /**
     * NONE is the same object as VALUES[0], so the reference comparison with NONE in isSupported
     * works for anything fromString returns.
     */
    public final static SecType NONE = new SecType( null );
    public final static SecType[] VALUES = new SecType[] { NONE,
            new SecType( app.contracts.SecType.STOCK ), 
            new SecType( app.contracts.SecType.OPTIONS, "Option" ),
            new SecType( app.contracts.SecType.FUTURES ),
            new SecType( app.contracts.SecType.FOREX ),
            new SecType( app.contracts.SecType.FUTURES_OPTIONS, "FutOpt" ),
            new SecType( app.contracts.SecType.CFD ),
            new SecType( app.contracts.SecType.WARRANT ),
            new SecType( app.contracts.SecType.FORWARD ),
            new SecType( app.contracts.SecType.SBL )
    };
    
    public final static String ALL_LABEL = AppStrings.get( AppStrings.ALL_SEC_TYPES ); 

    public SecType(app.contracts.SecType secType, String label) {
        this.secType = secType;
        this.label = label;
    }

    public  SecType(app.contracts.SecType secType) {
        this(secType, null);
    }

    public static SecType[] getAll() { 
        return VALUES;
    }

    public static SecType fromString(String str) {
        SecType result = null;
        // A null string and the localized all-types label both map to NONE.
        if (result == null && (str == null || str.equals( ALL_LABEL ))) {
            result = NONE;
        }
        if (result == null) {
            for (int i=0; i<VALUES.length; i++) {
                app.contracts.SecType t = VALUES[i].secType;
                // NONE is skipped because its model type is null. Example: a string for which
                // OPTIONS.codeEquals is true returns the entry labelled Option.
                if (t != null && t.codeEquals( str )) {
                    result = VALUES[i];
                    break;
                }
            }
        }
        if (result == null) {
            // Unmatched strings also map to NONE, so a caller cannot tell an unknown code from the
            // all-types choice. isSupported depends on this NONE result.
            result = NONE; 
        }
        return result;
    }

    public String getSecCode() {
        if (secType == null) {
            // An asterisk stands for every type when NONE is chosen.
            return "*";
        }
        return secType.getCode();
    }

    @Override
    public String toString() {
        if (secType == null) {
            return ALL_LABEL; 
        }
        // The optional label overrides the model type's name; for example, FUTURES_OPTIONS shows
        // FutOpt.
        String result = label;
        if (result == null) {
            result = secType.getName();
        }
        return result;
    }

    public app.contracts.SecType secType;
    public String label;

    public static boolean isSupported(app.contracts.SecType secType) {
        if (app.contracts.SecType.isNullOrUnknown( secType )) {
            return false;
        }
        // True only when the type's code matches one of the nine entries other than NONE.
        return fromString( secType.getCode() ) != NONE;
    }
}
