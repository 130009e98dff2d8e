package account;

/**
 * The state the backend gives an account: 0 is enabled, anything else is not; for an allocation
 * group also the method its orders are split by (null where none is set).
 */
public class AccountStatus {
    public final int code;
    public final AllocationMethods allocationMethod;

    public AccountStatus(int code) {
        this(code, null);
    }

    public AccountStatus(int code, AllocationMethods allocationMethod) {
        this.code = code;
        this.allocationMethod = allocationMethod;
    }

    public AllocationMethods getAllocationMethod() {
        return allocationMethod;
    }

    public boolean isEnabled() {
        return code == 0;
    }

    /** The account is being retired (STATUS 2): it takes no more orders. */
    public boolean isDeprecated() {
        return code == DEPRECATED;
    }

    public static final int DEPRECATED = 2;
}
