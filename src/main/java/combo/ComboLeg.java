package combo;

/**
 * One leg of a combo order as the combo editor shows it: its contract, side ('B' buy, 'S' sell),
 * quantity, exchange, description, id within the combo and ratio.
 */
public class ComboLeg {

    private final LegContract m_contract;
    private final String m_legId;
    private final int m_ratio;
    private final String m_exchange;
    private final String m_description;
    private char m_side;
    private int m_quantity;

    public ComboLeg(LegContract contract, String legId, int ratio, char side, int quantity, String exchange, String description) {
        m_contract = contract;
        m_legId = legId;
        m_ratio = ratio;
        m_side = side;
        m_quantity = quantity;
        m_exchange = exchange;
        m_description = description;
    }

    public LegContract getContract() {
        return m_contract;
    }

    public String getLegId() {
        return m_legId;
    }

    public int getRatio() {
        return m_ratio;
    }

    public char getSide() {
        return m_side;
    }

    public void setSide(char side) {
        m_side = side;
    }

    public int getQuantity() {
        return m_quantity;
    }

    public void setQuantity(int quantity) {
        m_quantity = quantity;
    }

    public String getExchange() {
        return m_exchange;
    }

    public String getDescription() {
        return m_description;
    }

    @Override
    public String toString() {
        return "ComboLeg[" + m_legId + " " + m_side + m_quantity + " " + m_contract + "]";
    }
}
