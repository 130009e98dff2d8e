package atws.shared.util;

/**
 * Hears that the connection to the backend came up or went down.
 */
public abstract class ConnectionListener {
    public abstract void onConnectionChanged();
}
