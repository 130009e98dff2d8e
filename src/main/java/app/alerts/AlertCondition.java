package app.alerts;

/**
 * Builds a condition of an alert field by field (ContractDetails4Menu's price alert); the builder
 * is the Alert.AlertCondition that the alert editor gets.
 */
public final class AlertCondition {

    private AlertCondition() {
    }

    public static class Builder extends Alert.AlertCondition {

        /** The contract the condition watches, as conid@exchange. */
        public void setConidExchange(String conidExchange) {
            setContract(conidExchange);
        }
    }
}
