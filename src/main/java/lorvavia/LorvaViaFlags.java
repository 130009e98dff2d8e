package lorvavia;

/**
 * What the user's authenticator on this device allows.
 */
public final class LorvaViaFlags {

    private LorvaViaFlags() {
    }

    /**
     * Whether an authenticator enrollment can be recovered: this device keeps the state of one.
     * With online set, the recovery would have to be confirmed by the authenticator service, which
     * this host does not have (see README: stand-ins), so it is never offered then.
     */
    public static boolean canRecover(boolean online) {
        return !online && LorvaViaState.isActive();
    }

    /**
     * The recovery flag the settings get beside the UUID recovery one, the same choice as the enrolment sheet makes.
     */
    public static boolean settingsFlags() {
        return canRecover(false);
    }
}
