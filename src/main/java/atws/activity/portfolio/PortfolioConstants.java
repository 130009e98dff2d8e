/*
 * Declares an empty final class in the portfolio package.
 */
package atws.activity.portfolio;

public final class PortfolioConstants {
}
