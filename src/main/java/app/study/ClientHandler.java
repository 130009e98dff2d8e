package app.study;

/**
 * The name under which ChartData's series implement {@link ChartContext}.
 */
public interface ClientHandler extends ChartContext {
}
