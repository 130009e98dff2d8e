package app.study;

/**
 * Something that keeps the highest and lowest price of the bars it was given (ChartData), which
 * ChartData.clampToTick widens bar by bar.
 */
public interface LogWorker {

    long getMaxPrice();

    long getMinPrice();

    void setMaxPrice(long price);

    void setMinPrice(long price);
}
