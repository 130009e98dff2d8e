package scannerdata;

/** A coded choice of the scanner parameters (instrument, scanner type or filter) with its label. */
public interface SubscriptionEntry {
    String getCode();

    String getLabel();
}
