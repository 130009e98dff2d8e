package app.navigation;

/**
 * Extends IntentSource.
 */
public interface ExtendedIntentSource extends IntentSource {
}
