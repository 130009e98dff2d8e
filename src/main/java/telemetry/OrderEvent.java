package telemetry;

/**
 * An order ticket event that telemetry records, by its name.
 */
public class OrderEvent {

    public final String name;

    public OrderEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
