/*
 * Empty final class that declares no members.
 */
package atws.activity.portfolio;

public final class PortfolioHelper {
}
