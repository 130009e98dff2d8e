package info;

/**
 * What a row knows of its contract: the stream (chart) settings of its record and its security
 * type.
 */
public class ContractInfo {

    public final Object streamInfo;
    public final String secType;

    public final boolean houseBond;

    public ContractInfo(Object streamInfo, String secType) {
        this(streamInfo, secType, false);
    }

    public ContractInfo(Object streamInfo, String secType, boolean houseBond) {
        this.streamInfo = streamInfo;
        this.secType = secType;
        this.houseBond = houseBond;
    }

    /** The contract is a bond that the broker sells itself (HOUSE_BOND of its market data). */
    public boolean isHouseBond() {
        return houseBond;
    }

    public boolean isOption() {
        return app.contracts.SecType.isOptions(app.contracts.SecType.fromCode(secType));
    }

    public Object getStreamInfo() {
        return streamInfo;
    }

    public String getSecType() {
        return secType;
    }

    @Override
    public String toString() {
        return "ContractInfo[" + secType + "]";
    }
}
