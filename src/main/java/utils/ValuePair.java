/*
 * Holds two values fixed at construction; toString shows them as ValuePair=[first, second],
 * printing null as null.
 */
package utils;

/**
 * Two typed values.
 */
public class ValuePair<A, B> {

    public final A first;
    public final B second;

    public ValuePair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "ValuePair=[" + first + ", " + second + "]";
    }
}
