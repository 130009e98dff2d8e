/*
 * A TaggedNumber whose value is an Integer.
 */
package app.marketdata;

public abstract class IntegerTaggedValue extends TaggedNumber {
    public IntegerTaggedValue(Integer value, String tag) {
        super(value, tag);
    }
}
