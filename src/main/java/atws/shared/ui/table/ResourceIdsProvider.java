/*
 * Supplies an array of Integer resource ids for an implementer.
 */
package atws.shared.ui.table;

public interface ResourceIdsProvider {
   Integer[] getResourceIds();
}
