package uportfolio;

/** A portfolio table listener that ignores everything; override what you need. */
public class PortfolioListenerAdapter extends UPortfolioAdapter implements PortfolioListener {
}
