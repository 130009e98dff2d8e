/*
 * Declares an empty abstract base type for portfolio rows, without members.
 */
package atws.activity.portfolio;

public abstract class AbstractPortfolioRow {
}
