package encoding;

/**
 * The restorable item (vb.Encodable) under this package's name.
 */
public interface Encodable extends vb.Encodable {
}
