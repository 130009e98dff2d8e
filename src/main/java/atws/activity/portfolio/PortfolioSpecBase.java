/*
 * Empty abstract class that declares no members.
 */
package atws.activity.portfolio;

public abstract class PortfolioSpecBase {
}
