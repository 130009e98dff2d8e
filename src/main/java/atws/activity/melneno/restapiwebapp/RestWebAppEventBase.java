/*
 * Abstract class with no members; it adds no state or behavior.
 */
package atws.activity.melneno.restapiwebapp;

public abstract class RestWebAppEventBase {
}
