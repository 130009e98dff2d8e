package uportfolio;

/** The portfolio listener of the portfolio table (the same events as {@link UPortfolioListener}). */
public interface PortfolioListener extends UPortfolioListener {
}
