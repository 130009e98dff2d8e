/*
 * Passes its three values unchanged to the TripleData constructor.
 */
package utils;

/**
 * Three values (TripleData).
 */
public class triple_t extends TripleData {

    public triple_t(Object valOne, Object valTwo, Object valThree) {
        super(valOne, valTwo, valThree);
    }
}
