package atws.shared.ui.component;

import android.view.ViewGroup;

/**
 * A price wheel whose values count ticks: its rows show their value through the wheel's adapters (made from the
 * state given to setState), and the value times the tick is the price.
 */
public class PriceDalvaRel extends TableLayoutRegistry {

    private WheelAdapter[] m_adapters;

    public PriceDalvaRel(ViewGroup container, Double tick) {
        super(container, tick != null ? tick : 0);
    }

    public double tickSize() {
        return tick;
    }

    /** The adapters take the state first; the wheel then runs on the state of its first plain adapter. */
    @Override
    public void setModel(SliderColorState model) {
        m_adapters = model != null ? createAdapters(model) : null;
        WheelAdapter first = m_adapters != null && m_adapters.length > 0 ? m_adapters[0] : null;
        super.setModel(first instanceof SliderItem && ((SliderItem) first).state() != null ? ((SliderItem) first).state() : model);
    }

    public WheelAdapter[] createAdapters(SliderColorState state) {
        return createItemAdapters(state);
    }

    public WheelAdapter[] createItemAdapters(SliderColorState state) {
        return applyCurrentItem(state.currentIndex(), new WheelAdapter[]{new SliderItem(state)});
    }

    /**
     * The adapters for the wheel whose current value stands in the given row. This wheel keeps its current row by
     * value (see BaseRowHolder.rowValues), so the adapters are used as they are.
     */
    public WheelAdapter[] applyCurrentItem(int index, WheelAdapter[] adapters) {
        return adapters;
    }

    /** The text of a row: the first adapter's. */
    @Override
    public String format(double value) {
        return m_adapters != null && m_adapters.length > 0 ? m_adapters[0].formatValue(value) : super.format(value);
    }

    /** The text of a value, as a row shows it. */
    public String formatValue(double value) {
        return format(value);
    }

    public static Double roundUp(Double value, Number step, boolean autoRound, boolean minIncrementEnforced) {
        return TableLayoutRegistry.roundUp(value, step != null ? step.doubleValue() : 0, autoRound, minIncrementEnforced);
    }

    public static Double roundDown(Double value, Number step, boolean autoRound, boolean minIncrementEnforced) {
        return TableLayoutRegistry.roundDown(value, step != null ? step.doubleValue() : 0, autoRound, minIncrementEnforced);
    }
}
