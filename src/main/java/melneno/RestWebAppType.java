package melneno;

import java.util.Locale;

/**
 * The web apps whose URL comes from the links service. The code name is the link type that the
 * links request asks for and that keys the cached links and descriptors.
 */
public enum RestWebAppType {
    ADS_MANAGER,
    BALANCES,
    CALENDAR,
    CARBON_OFFSETS,
    CES_and_RATING2,
    DAM_SSO,
    DISCOVER,
    FIN_LENS,
    FUNDAMENTALS,
    HOMEPAGE,
    IMPACT_LENS,
    MARKETS,
    OPTION_ANALISYS,
    OPTION_EXERCISE,
    OPTION_WIZARD,
    PERFORMANCE_DETAILS,
    POST_TRADE,
    TAX_OPTIMIZER,
    TRADING_VIEW;

    private final String m_codeName = name().toLowerCase(Locale.US);

    public String codeName() {
        return m_codeName;
    }

    /** The type with the given code name, or null. */
    public static RestWebAppType fromCodeName(String codeName) {
        for (RestWebAppType type : values()) {
            if (type.m_codeName.equalsIgnoreCase(codeName)) {
                return type;
            }
        }
        return null;
    }
}
