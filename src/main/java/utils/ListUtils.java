/*
 * Static helpers on raw Lists and arrays. They deep-copy lists of Copyable elements, compare lists
 * with or without a Comparator, filter and search with ObjectFilter, take the first element, and
 * convert between Integer lists and int arrays.
 */
package utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import common.CoreUtils;

public abstract class ListUtils
{
    /**
     * Every element must implement Copyable, or a ClassCastException is thrown. A null list
     * returns null.
     */
    public static List copyAll( List list ) {
        
        if ( list == null )
            return null;
        
        List copiedList = new ArrayList( list.size() );
        Iterator it = list.iterator();
        
        while( it.hasNext() ) {
            Copyable copyableObject = ( Copyable )it.next();
            copiedList.add( copyableObject.copy() );
        }
        return copiedList;
    }
   
    /**
     * Both lists are treated as equal when Logger2.isEmpty holds for each. With a comparator and
     * equal sizes, the lists are compared pairwise in order.
     */
    public static boolean listsEqual( List list0, List list1, Comparator comparator ) {
        
        if (Logger2.isEmpty( list0 ) && Logger2.isEmpty( list1 ))
            return true;
        
        if ( list0 == null || list1 == null )
            return false;
        
        if ( comparator != null && list0.size() == list1.size() ) {
            for (Iterator i0 = list0.iterator(), i1 = list1.iterator(); i0.hasNext(); ) {
				if (comparator.compare( i0.next(), i1.next() ) != 0 ) {
					return false;
				}
			}
            return true;
        } else {
            // Both a comparator with unequal sizes and a null comparator reach equals here, and
            // then the containsAll checks below. Those checks ignore order and counts, so [a,a,b]
            // and [a,b] count as equal.
            if ( list0.equals( list1 ) )
                return true;
        }
        if ( !list0.containsAll( list1 ) || !list1.containsAll( list0 ) )
            return false;
        return true;
    }

    public static List filterList( List list, ObjectFilter filter ) {
        
        List result = new ArrayList();
        // A null list or null filter throws NullPointerException. The result is always a new list.
        for( int i = 0; i < list.size(); i++ ) {
            Object obj = list.get( i );
            if( filter.accept( obj ) )
                result.add( obj );
        }
        return result;
    }

    public static List filter( List list, ObjectFilter filter ) {
        return filterList( list, filter );
    }

    /** The first element, or null for an empty or missing list. */
    public static <T> T firstOf( List list ) {
        return list == null || list.isEmpty() ? null : (T) list.get( 0 );
    }

    /**
     * Returns the first accepted index, or -1 when none matches.
     */
    public static int indexOfMatch( List list, ObjectFilter filter ) {
        
        int i = 0;
        for ( i = 0; i < list.size(); i++ ) {
            if ( filter.accept( list.get( i ) ) )
                return i;
        }
        return -1;
    }

    /**
     * A null or empty array, or no element matching under CoreUtils.safeEquals, gives -1.
     */
    public static int indexOfElement( Object[] list, Object element ) {

        if( list == null || list.length == 0 ) {
            return -1;
        }
        
        for ( int i = 0; i < list.length; i++ ) {
            if ( CoreUtils.safeEquals( list[i], element ) ) {
                return i;
            }
        }
        return -1;
    }

    public static int[] toIntArray( List list ) {
        
        if ( list == null )
            return null;

        int result[] = new int[ list.size() ];
        for ( int i = 0; i < list.size(); i++ ) {
            // Each element must be a non-null Integer; otherwise a ClassCastException or
            // NullPointerException is thrown.
            result[i] = ((Integer)list.get(i)).intValue();
        }
        return result;
    }
    
    public static List toIntList( int[] array ) {
        
        // A null or empty array gives an empty mutable list, never null, unlike toIntArray, which
        // returns null for null.
        List result = new ArrayList();
        if( array != null && array.length > 0 ) {
            for ( int i = 0; i < array.length; i++ ) {
                result.add( Integer.valueOf( array[i] ) );
            }
        }
        return result;
    }
}
