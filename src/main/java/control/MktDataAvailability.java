/*
 * Maps market data availability letters to named types and answers questions about a code string
 * by testing which letters it contains. Each constant pairs a one-letter code with a localized
 * description. matches reports whether a code string contains that letter, and the static helpers
 * combine those tests. find scans a given array in order and returns the first match, or EMPTY
 * when nothing matches. resolve chooses between PRIMARY and the pending types.
 */
package control;

import text.StringUtils;
import l10n.AppStrings;

public class MktDataAvailability {
    public final String code;
    public final String description;

    /**
     * find returns this instance when nothing matches, and callers test for it by identity, as
     * isUnavailable does.
     */
    public static final MktDataAvailability EMPTY = new MktDataAvailability("E", "");
    public static final MktDataAvailability REALTIME = new MktDataAvailability("R", AppStrings.get(AppStrings.REALTIME));        
    public static final MktDataAvailability DELAYED = new MktDataAvailability("D", AppStrings.get(AppStrings.DELAYED));
    public static final MktDataAvailability NON_DISPLAYABLE = new MktDataAvailability("N",AppStrings.get(AppStrings.NON_DISPLAYABLE));
    public static final MktDataAvailability FROZEN = new MktDataAvailability("F", AppStrings.get(AppStrings.FROZEN));
    public static final MktDataAvailability DELAYED_FROZEN = new MktDataAvailability("Z", AppStrings.get(AppStrings.DELAYED_FROZEN));
    public static final MktDataAvailability SNAPSHOT = new MktDataAvailability("S", AppStrings.get(AppStrings.SNAPSHOT));
    /**
     * Letters are case-sensitive because matching uses String.contains: "P" is PRIMARY while "p"
     * is SECONDARY, and "D" is DELAYED while "d" is DERIVED.
     */
    public static final MktDataAvailability INDICATIVE = new MktDataAvailability("i", AppStrings.get(AppStrings.INDICATIVE));
    public static final MktDataAvailability VIRTUAL = new MktDataAvailability("v", AppStrings.get(AppStrings.VIRTUAL));

    public static final MktDataAvailability PRIMARY = new MktDataAvailability("P", AppStrings.get(AppStrings.PRIMARY));
    public static final MktDataAvailability SECONDARY = new MktDataAvailability("p", AppStrings.get(AppStrings.SECONDARY));
    public static final MktDataAvailability BUNDLED = new MktDataAvailability("B", AppStrings.get(AppStrings.BUNDLED));
    public static final MktDataAvailability DERIVED = new MktDataAvailability("d", AppStrings.get(AppStrings.DERIVED));

    /**
     * Order decides ties in find. For "DR", REALTIME comes before DELAYED, so REALTIME is
     * returned.
     */
    public static final MktDataAvailability[] LIVE_TYPES = {REALTIME, DELAYED,
                                                            NON_DISPLAYABLE, FROZEN, DELAYED_FROZEN,
                                                            SNAPSHOT, INDICATIVE};

    public static final MktDataAvailability[] PENDING_TYPES = {PRIMARY, SECONDARY};

    public MktDataAvailability(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public static MktDataAvailability find(MktDataAvailability[] types, String codes) {
        // The first type whose letter occurs in the codes wins. find(LIVE_TYPES, "DS") gives
        // DELAYED, and find(LIVE_TYPES, "x") gives EMPTY.
        for (MktDataAvailability type : types) {
            if (type.matches(codes)) return type;
        }
        return EMPTY;
    }

    public static MktDataAvailability resolve(String codes) {
        // For "i", isPrimaryOnly holds, so the result is PRIMARY. For "iZp", the Z makes it not
        // primary-only, so the pending types are scanned and the result is SECONDARY. For "iZ",
        // nothing matches, so the result is EMPTY.
        return
            isPrimaryOnly(codes)
            ? PRIMARY
            : find(PENDING_TYPES, codes)
        ;
    }

    public static boolean isBundled(String codes) {
        return BUNDLED.matches(codes);
    }

    /** The codes carry the SNAPSHOT letter "S": the record holds one snapshot, not streaming data. */
    public static boolean isSnapshot(String codes) {
        return SNAPSHOT.matches(codes);
    }

    /** The codes serve snapshots alone (S), with neither realtime (R) nor delayed (D) streaming. */
    public static boolean isSnapshotOnly(String codes) {
        return SNAPSHOT.matches(codes) && !REALTIME.matches(codes) && !DELAYED.matches(codes);
    }

    /** A snapshot the user pays for (S), as opposed to the free snapshot of an incomplete vendor rule. */
    public static boolean isPaidSnapshot(String codes) {
        return SNAPSHOT.matches(codes);
    }

    /** A consolidated stream: the exchanges' data bundled into one feed (B). */
    public static boolean isConsolidated(String codes) {
        return BUNDLED.matches(codes);
    }

    /** No market data can be shown: none of the live types, or non-displayable data (N). */
    public static boolean isUnavailable(String codes) {
        // For "RN", find returns REALTIME, but the N still makes this true. For null or empty
        // codes, find returns EMPTY, so the result is also true.
        return find(LIVE_TYPES, codes) == EMPTY || NON_DISPLAYABLE.matches(codes);
    }

    public static boolean isDelayedOrFrozen(String codes) {
        return DELAYED.matches(codes) || FROZEN.matches(codes);
    }

    public static boolean isDerived(String codes) {
        return SECONDARY.matches(codes);
    }

    public static boolean isNonDisplayable(String codes) {
        return DELAYED_FROZEN.matches(codes);
    }

    public static boolean isLiveOrDelayed(String codes) {
        // && binds tighter than ||, so this reads as not virtual and (not Z with i, or P, or p).
        // For example, "P" gives true and "vP" gives false.
        return !isVirtual(codes) && (!isNonDisplayable(codes) && isIndicative(codes) || isPrimaryOrSecondary(codes));
    }

    public static boolean isIndicative(String codes) {
        return INDICATIVE.matches(codes);
    }

    /** @return true for indicative codes that are neither delayed frozen (Z) nor virtual (v) */
    public static boolean isPrimaryOnly(String codes) {
        return (!isNonDisplayable(codes) && isIndicative(codes) && !isVirtual(codes));
    }

    public static boolean isDerivedOnly(String codes) {
        return DERIVED.matches(codes);
    }

    public static boolean isVirtualOrSnapshot(String codes) {
        return REALTIME.matches(codes) || SNAPSHOT.matches(codes) || INDICATIVE.matches(codes);
    }

    public static boolean isPrimary(String codes) {
        return PRIMARY.matches(codes);
    }

    public static boolean isPrimaryOrSecondary(String codes) {
        return isPrimary(codes) || isDerived(codes);
    }

    public static boolean isVirtual(String codes) {
        return VIRTUAL.matches(codes);
    }

    public boolean matches(String codes) {
        // Null or empty codes match nothing. Every helper built on matches is then false, except
        // those that negate a match, such as isUnavailable.
        if (StringUtils.isNotEmpty(codes)) {
            return codes.contains(code);
        }
        return false;
    }

    @Override
    public String toString() {
        return "MktDataAvailability[" + description + "]";
    }
}
