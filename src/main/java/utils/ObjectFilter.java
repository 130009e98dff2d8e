/*
 * Predicate that ListUtils and DelimitedVector use to select elements.
 */
package utils;

public interface ObjectFilter
{
    public boolean accept( Object o ); 
}
