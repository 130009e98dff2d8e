package request;

import allocation.AllocationStateStore;
import combo.ComboLeg;
import combo.LegContract;
import control.Side;
import instrument.Right;

/**
 * A leg the user picked on the option chain: the chain side (option or the underlying) it was
 * picked on and its right, as the combo editor's ComboLeg ('B'/'S', quantity 1 at first).
 */
public class SelectedLeg extends ComboLeg {

    private final AllocationStateStore m_leg;
    private final Right m_right;

    public SelectedLeg(AllocationStateStore leg, Right right, String legId, String description) {
        super(new LegContract(leg.getConIdEx(), null, leg.getBidPrice(), leg.getAskPrice(), false), legId, 1,
                leg.getSide() == Side.SELL ? 'S' : 'B', 1, null, description);
        m_leg = leg;
        m_right = right;
    }

    public AllocationStateStore getLeg() {
        return m_leg;
    }

    public Right getRight() {
        return m_right;
    }

    /** What the leg costs now (mid of bid and ask, else the one known), signed: paid for a buy; NaN when unknown. */
    public double signedPrice() {
        double bid = parse(m_leg.getBidPrice());
        double ask = parse(m_leg.getAskPrice());
        double price = Double.isNaN(bid) ? ask : Double.isNaN(ask) ? bid : (bid + ask) / 2;
        return (getSide() == 'S' ? -price : price) * getQuantity() * getRatio();
    }

    private static double parse(String text) {
        try {
            return text != null ? Double.parseDouble(text.trim()) : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
