package uportfolio;

/** The look of a portfolio table: the regular one, or the impact build's one. */
public enum PortfolioViewMode {
    DEFAULT,
    IMPACT
}
