package performance;

import app.tagging.FieldTags;

import messages.BaseRequest;

/**
 * A performance request of an option position ("PD"): CONIDEX the contract, PERFORMANCE_TAGS the size the figures are
 * for and REQUEST_TYPE what is asked: "basic" (BasicDataCallback) or "chart" (ChartDataCallback).
 */
public class PerformanceRequest extends BaseRequest {

    private PerformanceRequest(String conidEx, int size, String type) {
        super("PD");
        add(FieldTags.CONIDEX.create(conidEx));
        add(FieldTags.PERFORMANCE_TAGS.create(size));
        add(FieldTags.REQUEST_TYPE.create(type));
    }

    public static PerformanceRequest createBasicDataRequest(String conidEx, int size) {
        return new PerformanceRequest(conidEx, size, "basic");
    }

    /** The chart data request (performance points) of the contract for that size, as PerformanceListener hears it. */
    public static PerformanceRequest create(String conidEx, int size) {
        return createChartDataRequest(conidEx, size);
    }

    public static PerformanceRequest createChartDataRequest(String conidEx, int size) {
        return new PerformanceRequest(conidEx, size, "chart");
    }
}
