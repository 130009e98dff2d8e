package sectypes;

import app.contracts.SecType;

/**
 * Security types as a contract picker's sec type filter names them. FILTER is the type that an
 * alert's contract picker leaves out: combinations (BAG), as app.alert.AlertController's picker does.
 */
public enum SecurityType {
    FILTER(SecType.BAG);

    private final SecType secType;

    SecurityType(SecType secType) {
        this.secType = secType;
    }

    public String getCode() {
        return secType.getCode();
    }
}
