package control;

import text.StringUtils;
import utils.Logger2;

/**
 * Account traits are held as a bit mask: 1 prod-like paper, 2 demo, 4 financial advisor, 8
 * multiple account, 16 sub-model.
 */
public class UserAccountType {
    public volatile long flags;

    public boolean isDemo() {
        return hasFlag(2);
    }

    public boolean isFinancialAdvisor() {
        return hasFlag(4);
    }

    public boolean isSubModelEnabled() {
        return hasFlag(16);
    }

    public boolean isMultipleAccount() {
        return hasFlag(8);
    }
    public boolean isProdLikePaper() {
        return hasFlag(1);
    }

    /** The traits have not come from the backend since the last reset. */
    private volatile boolean pending = true;
    /** The last traits text could not be read. */
    private volatile boolean failed;

    /** A live (production) account: neither demo nor prod-like paper. */
    public boolean isEnabled() {
        return !isDemo() && !isProdLikePaper();
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isFailed() {
        return failed;
    }

    /** The traits came and were read. */
    public boolean isActive() {
        return !pending && !failed;
    }

    /** Orders go to an allocation group: the account is a financial advisor's. */
    public boolean isOrderGroupActive() {
        return isFinancialAdvisor();
    }

    /** The session these traits belong to is up: logged in and ready. */
    public boolean isRunning() {
        return ConnectionController.getInstance().isReady();
    }

    /**
     * True only when every bit of fl is set. A mask of 0 is always true.
     */
    public final boolean hasFlag(long fl) {
        return (flags & fl) == fl;
    }

    public void reset() {
        flags = 0;
        pending = true;
    }

    /**
     * Empty or non-numeric input clears all flags, and the result is logged either way. For
     * example, "10" is 8|2, which means multiple account and demo.
     */
    public void parse(String s) {
        failed = false;
        if (StringUtils.isEmpty(s)) {
            flags = 0;
        } else {
            try {
                flags = Long.parseLong(s);
            } catch (NumberFormatException e) {
                Logger2.logError("Unable to parse UserAccountTypes:" + s + "; Setting to 0");
                reset();
                failed = true;
            }
        }
        pending = false;
        Logger2.logState(toString(), true);
    }

    @Override
    public String toString() {
        // Names follow bit order from 1 to 16, joined by commas. Flags 10 give
        // "UserAccountTypes:Demo,Multiple-account".
        StringBuilder sb = new StringBuilder();
        if (isProdLikePaper()) {
            sb.append("Prod-like paper");
        }
        if (isDemo()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("Demo");
        }
        if (isFinancialAdvisor()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("FA(Financial Advisor)");
        }
        if (isMultipleAccount()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("Multiple-account");
        }
        if (isSubModelEnabled()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("Sub-Model enabled");
        }
        return "UserAccountTypes:" + sb.toString();
    }
}
