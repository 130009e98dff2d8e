package db;

/**
 * The data that a state callback keeps for the screen it binds (StateCallback.getDataModel). The app's own state
 * listener keeps none; nothing reads more of it than the reference.
 */
public abstract class AbstractStorage {
}
