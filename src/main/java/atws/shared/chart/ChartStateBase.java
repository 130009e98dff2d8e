package atws.shared.chart;

public abstract class ChartStateBase {
}
