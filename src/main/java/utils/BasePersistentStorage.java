package utils;

/**
 * Base of the app's persistent stores (shared, per user); the stores supply all behaviour.
 */
public abstract class BasePersistentStorage {
}
