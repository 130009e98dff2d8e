/*
 * Empty interface with no methods; implementing it adds no behavior by itself.
 */
package atws.activity.base;

public interface NavigationAware {

}
