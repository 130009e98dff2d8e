/*
 * An empty abstract base; QuotePageStorage accepts one as a parameter and ignores it.
 */
package atws.shared.persistent;

public abstract class PersistentEntryBase {
}
