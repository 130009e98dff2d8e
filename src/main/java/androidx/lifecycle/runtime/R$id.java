/*
 * Holds one view id resource constant, set statically.
 */
package androidx.lifecycle.runtime;

public abstract class R$id
{
    public static final int view_tree_lifecycle_owner;

    static
    {
        view_tree_lifecycle_owner = 2131431610;
    }
}
