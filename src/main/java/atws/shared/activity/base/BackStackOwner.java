/*
 * Declares one callback through which an implementer pops its back stack.
 */
package atws.shared.activity.base;

public interface BackStackOwner {
    void popBackStack();
}
