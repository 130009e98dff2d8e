/*
 * Pairs a field name with a FieldTags key, registers each instance with OrderFieldRegistry while
 * it is being constructed, and leaves subclasses to build the request field for an order.
 */
package orders;

import app.tagging.ContractParser;
import app.tagging.FieldTags;

public abstract class OrderFieldSpec {
    public final String name;
    public final FieldTags.FieldTagType fieldKey;

    public OrderFieldSpec(String name, FieldTags.FieldTagType key) {
        this.name = name;
        this.fieldKey = key;
        OrderFieldRegistry.register(this);
    }

    public abstract ContractParser buildRequest(Order order);
}
