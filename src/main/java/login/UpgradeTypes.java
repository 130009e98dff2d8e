package login;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The upgrade types a login reply may give: "n" a notice (at most once a day), "f" a forced
 * upgrade, "sn" a silent notice.
 */
public final class UpgradeTypes {
    /** The types whose upgrade URL the session keeps for the upgrade action: the known ones. */
    public static final Set<String> URL_UPGRADE_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("n", "f", "sn")));

    private UpgradeTypes() {
    }
}
