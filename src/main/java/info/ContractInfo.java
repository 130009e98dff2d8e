package info;

/**
 * What a row knows of its contract: the stream (chart) settings of its record and its security
 * type.
 */
public class ContractInfo {

    public final Object streamInfo;
    public final String secType;

    public ContractInfo(Object streamInfo, String secType) {
        this.streamInfo = streamInfo;
        this.secType = secType;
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
