/*
 * Declares an empty abstract class with no members or behavior.
 */
package atws.impact.contractdetails3.config;

public abstract class ConfigMarkerB {
}
