/*
 * Exposes a security type and a contract descriptor to whatever needs both.
 */
package control;

import app.contracts.ConidExchange;
import app.contracts.SecType;

public interface DataProvider {
    SecType getContext();

    ConidExchange getDescriptor();
}
