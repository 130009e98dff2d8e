package text;

/**
 * A timer (PerfTracer) under this name.
 */
public class Application2 extends PerfTracer {
}
