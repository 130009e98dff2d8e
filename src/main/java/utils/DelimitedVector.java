/*
 * Vector subclass whose toString ends every element with '|'. It adds array and copy constructors,
 * appendAll, and a filter-based index lookup. The List methods add, get, remove and toArray go
 * through Vector's element methods.
 */
package utils;

import java.util.Vector;

public class DelimitedVector<E> extends Vector<E>
{
    public DelimitedVector()
    {}

    public DelimitedVector( int initialCapacity )
    {
        super( initialCapacity );
    }

    public boolean add( E o ) {
        addElement( o );
        return true;
    }

    public void add( int index, E element )
    {
        insertElementAt(element, index);
    }

    /** Creates this vector with initialCapacity equal to v.size() and fills with values from v */
    public DelimitedVector( DelimitedVector v )
    {
        super( v.size() );
        // Copies elements one by one with an unchecked cast, so elements of another type go in
        // unchecked.
        appendAll( v );
    }

    public DelimitedVector(E[] list)
    {
        super(list.length);
        for (E elem : list) {
            addElement(elem);
        }
    }

    public void appendAll( DelimitedVector v )
    {
        int size = v.size();
        for ( int i = 0; i < size; i++ ) {
            addElement( (E) v.elementAt( i ) );
        }
    }
    
    public E get( int i ) {
        return elementAt( i );
    }

    public Object[] toArray( Object[] array ) {
        // Only a too-short array is replaced, by a new one of the same component type sized to
        // size(). A larger array keeps its slots past size() unchanged, with no null marker after
        // the last element.
        if ( array.length < size() ) {
            array = (Object[]) java.lang.reflect.Array.newInstance( array.getClass().getComponentType(), size() );
        }
        copyInto( array );
        return array;
    }

    public Object[] toArray() {
        Object[] array = new Object[size()];
        copyInto(array);
        return array;
    }

    public int indexWhere( ObjectFilter filter ) {
        // Returns -1 when no element matches.
        return ListUtils.indexOfMatch( this, filter );
    }

    public boolean remove(Object element ) {
        return removeElement(element);
    }

    public synchronized String toString() {

        // Every element, including the last, is followed by '|', so ["a","b"] gives "a|b|" and a
        // null element prints as "null".
        if( this.size() == 0 ) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < size(); i++ ){
            sb.append( elementAt( i ) );
            sb.append( "|" );
        }
        return sb.toString();
    }
}
