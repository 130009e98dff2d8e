package text;

/**
 * A timer (PerfTracer) under this name.
 */
public class TimingStat extends PerfTracer {
}
