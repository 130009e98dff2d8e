package app.counters;

/**
 * Marks a screen that hosts a quotes list of its own.
 */
public interface QuotesProviderHost {
}
