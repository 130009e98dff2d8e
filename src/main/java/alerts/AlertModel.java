package alerts;

/**
 * An alert as the alerts subscription keeps it: what the chart trader reads of it.
 */
public interface AlertModel {

    /** The alert's conditions as text, e.g. "AAPL >= 123.45"; several are joined by "; ". */
    String conditionText();
}
