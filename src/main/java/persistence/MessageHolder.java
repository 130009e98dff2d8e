package persistence;

/**
 * The persistent string map (vb.MessageHolder) under this package's name.
 */
public class MessageHolder extends vb.MessageHolder {

    public MessageHolder() {
    }

    public MessageHolder(String encoded) {
        super(encoded);
    }
}
