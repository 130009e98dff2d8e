/*
 * Pairs a number with a text tag. toString prints the class name, tag and value; for example,
 * forValue(1001) prints "app.marketdata.MarketDataField, [dynamic_field_1001]: 1001".
 */
package app.marketdata;

public abstract class TaggedNumber {

    public final Number value;
    public final String tag;

    public TaggedNumber(Number value, String tag) {
        this.value = value;
        this.tag = tag;
    }

    public Number getValue() {
        return this.value;
    }

    public String toString() {
        return String.format("%s, [%s]: %s", new Object[]{this.getClass().getName(), this.tag, this.value});
    }
}
