package telemetry;

/**
 * The part of the app a telemetry event comes from; Empty for screens that name none.
 */
public class TelemetryAppComponent {

    public static final TelemetryAppComponent Empty = new TelemetryAppComponent("");

    public final String name;

    public TelemetryAppComponent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
