package control;

import text.StringUtils;
import utils.Logger2;

/**
 * The restrictions of the session, as the login reply's RESTRICTIONS field gives them: a bit mask
 * (decimal) of 1 read-only access is supported, 2 the session is read-only, 4 the user's lists
 * are kept in the cloud. Until a login reply brings them, nothing is allowed.
 */
public class SessionRestrictions {
    private volatile long flags;

    public boolean supportsReadOnly() {
        return hasFlag(1);
    }

    public boolean isReadOnly() {
        return hasFlag(2);
    }

    public boolean isCloudSyncEnabled() {
        return hasFlag(4);
    }

    /** The user's lists are kept in the cloud for this session (a logout then goes through the full logout). */
    public boolean isInUse() {
        return isCloudSyncEnabled();
    }

    private boolean hasFlag(long fl) {
        return (flags & fl) == fl;
    }

    /** Takes the restrictions of a login reply; empty or unreadable text clears them. */
    public void update(String restrictions) {
        long parsed = 0;
        if (StringUtils.isNotEmpty(restrictions)) {
            try {
                parsed = Long.parseLong(restrictions.trim());
            } catch (NumberFormatException e) {
                Logger2.err("unreadable session restrictions: " + restrictions);
            }
        }
        flags = parsed;
    }
}
