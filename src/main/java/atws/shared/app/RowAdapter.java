package atws.shared.app;

/**
 * The login callback that the login subscription hands to its notification manager (createLoginCallback); the
 * manager only keeps it, so it has no members of its own.
 */
public class RowAdapter {
}
