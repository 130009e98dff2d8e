package request;

import utils.DelimitedVector;

/**
 * The contracts of a leg details reply, in the order the backend sent them.
 */
public class SimpleContracts {

    private final DelimitedVector m_contracts = new DelimitedVector();

    public void add(SimpleContract contract) {
        m_contracts.add(contract);
    }

    /** The SimpleContract items. */
    public DelimitedVector getContracts() {
        return m_contracts;
    }

    public boolean isEmpty() {
        return m_contracts.isEmpty();
    }

    @Override
    public String toString() {
        return m_contracts.size() + " contracts";
    }
}
