package study;

/**
 * Receives the backend's estimate of the price range a contract may reach by a given time
 * (ConnectionController.requestEstimatedPriceRange; the chart trader's parabola).
 */
public interface IEstimatedPriceRangeProcessor {

    void fail(String errorCode);

    /** The lowest and highest estimated prices, as the backend formats them. */
    void success(String minPriceStr, String maxPriceStr);
}
