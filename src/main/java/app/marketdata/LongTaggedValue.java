/*
 * A TaggedNumber holding a long, which is boxed to a Long for the base constructor.
 */
package app.marketdata;

public abstract class LongTaggedValue extends TaggedNumber {

    public LongTaggedValue(long value, String tag) {
        super(value, tag);
    }
}
