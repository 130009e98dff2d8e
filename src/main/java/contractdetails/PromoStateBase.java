/*
 * Empty abstract base type; OptionsPermissionsState accepts one but ignores it.
 */
package contractdetails;

public abstract class PromoStateBase {
}
