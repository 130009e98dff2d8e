package atws.shared.chart;

public class ChartTraderLine {
}
