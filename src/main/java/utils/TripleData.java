/*
 * Adds a third final Object to the two values MarginConfig holds, with a toString that lists all
 * three.
 */
package utils;

/**
 * TripleData class definition.
 */
public abstract class TripleData extends MarginConfig
{
    final public Object m_valThree;  
    /*---------------------------------------------------------------------------*/
    // CLASS CONSTRUCTING
    /*---------------------------------------------------------------------------*/
    public TripleData( Object valOne, Object valTwo, Object valThree )
    {
        super( valOne, valTwo );
        m_valThree = valThree;
    }
   
    public Object getValThree() { return m_valThree; }

    public String toString() {
        // valOne and valTwo come from MarginConfig, and null values print as "null".
        return "TripleData [m_valOne=" + valOne + ", m_valTwo=" + valTwo + ", m_valThree=" + m_valThree + "]";
    }
 }
