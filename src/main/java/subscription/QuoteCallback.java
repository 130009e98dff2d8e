package subscription;

/**
 * A callback of quote data; its name tells the subscriptions apart in the logs.
 */
public interface QuoteCallback {
    default String getName() {
        return getClass().getSimpleName();
    }

    default String getCommandName() {
        return getName();
    }
}
