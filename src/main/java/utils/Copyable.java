/*
 * Lets ListUtils.copyAll duplicate each list element through copy().
 */
package utils;

public interface Copyable
{
    Object copy();
}
