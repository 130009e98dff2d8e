package upload;

/**
 * Hears how far an upload has come, in tenths (0 to 10).
 */
public interface ChartAdapter {

    void onProgress(int value);
}
