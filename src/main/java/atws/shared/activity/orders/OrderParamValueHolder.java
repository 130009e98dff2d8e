/*
 * Wraps an order parameter value together with a mutable ParameterState that starts as
 * Initialized. Equality compares only the values through StringUtils.areEqual, so holders
 * differing only in state are equal. isNullOrEmpty treats a null holder like one whose value
 * StringUtils.isEmptyValue reports as empty.
 */
package atws.shared.activity.orders;

import text.StringUtils;

public class OrderParamValueHolder {

    public enum ParameterState {
        Initialized,
        Uninitialized,
        Error ;
    }

    public ParameterState state = ParameterState.Initialized;
    public final Object value;

    public OrderParamValueHolder(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderParamValueHolder that = (OrderParamValueHolder) o;
        return StringUtils.areEqual(value, that.getValue());
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        Object res = value == null ? "null" : value.toString();
        return "value=" + res;
    }

    public static boolean isNullOrEmpty(final OrderParamValueHolder p){
        return p == null || StringUtils.isEmptyValue(p.getValue());
    }
}
