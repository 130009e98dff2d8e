/*
 * Pairs an HTTP result (first) with an error string (second). getBody returns the second value and
 * throws NullPointerException when it is null.
 */
package cqe;

import java.util.Objects;

import utils.ValuePair;

public class BaseHttpCallbackResult extends ValuePair<String, String> {


    public BaseHttpCallbackResult(String httpResult, String error) {
        super(httpResult, error);
    }

    public String getBody() {
        return Objects.requireNonNull(second);
    }

    @Override
    public String toString() {
        return "BaseHttpCallbackResult=[" + first + ", " + second + "]";
    }
}
