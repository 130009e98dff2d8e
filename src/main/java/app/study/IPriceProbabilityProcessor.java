package app.study;

import java.util.List;

/** Hears the backend's probabilities of prices being reached (one ChartLine each), or why they failed. */
public interface IPriceProbabilityProcessor {
    void fail(String reason);

    void onProbabilities(List<ChartLine> probabilities);
}
