package ga;

/**
 * The disclaimer callback (callbacks.DisclaimerCallback) under this package's name.
 */
public interface DisclaimerCallback extends callbacks.DisclaimerCallback {
}
