package uportfolio;

/**
 * The kinds of portfolio that the app subscribes to: the regular one, the regular one shown in
 * forex form, and the options that can be exercised.
 */
public enum UPortfolioType {
    COMMON,
    COMMON_FOREX,
    OPTION_EXERCISE;

    /** The regular portfolio, in either form. */
    public boolean isRegularPortfolio() {
        return this == COMMON || this == COMMON_FOREX;
    }
}
