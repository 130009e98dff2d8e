/*
 * Holds one dimension resource id, set in a static initializer.
 */
package androidx.drawerlayout;

public abstract class R$dimen
{
    public static final int def_drawer_elevation;

    static
    {
        def_drawer_elevation = 2131165508;
    }
}
