/*
 * Holds three public static key constants, each one set to null.
 */
package build;

public abstract class BuildKeys {

    public static final String primaryKey = null;
    public static final String secondaryKey = null;
    public static final String tertiaryKey = null;
}
