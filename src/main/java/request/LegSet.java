package request;

import java.util.ArrayList;
import java.util.List;

import allocation.AllocationStateStore;
import app.contracts.ConidExchange;
import combo.ComboLeg;
import combo.LegContract;
import control.ConnectionController;
import control.Side;
import instrument.Right;

/**
 * The legs of the combo being built on an option chain (at most MAX_LEGS), its net price and the
 * chain's key. The combo key is the chain's conid@exchange with a "conid/ratio" part per leg
 * (negative for a sale), which ComboRequest.forCombo validates.
 */
public class LegSet {

    public static final int MAX_LEGS = 6;

    /** Hears every change of the legs or of their prices. */
    public interface Listener {
        void onChanged();
    }

    /** The net price the combo is shown and ordered with. */
    public static class PriceModel {
        private double m_value = Double.NaN;

        public double getValue() {
            return m_value;
        }

        public void setValue(double value) {
            m_value = value;
        }
    }

    private final List<SelectedLeg> m_legs = new ArrayList<SelectedLeg>();
    private final PriceModel m_priceModel = new PriceModel();
    private volatile String m_comboKey;
    private volatile Listener m_listener;
    private volatile boolean m_active;
    private int m_legCount;
    private int m_nextLegId = 1;

    public String getComboKey() {
        synchronized (m_legs) {
            if (m_legs.isEmpty() || m_comboKey == null) {
                return m_comboKey;
            }
            StringBuilder key = new StringBuilder(ConidExchange.symbolOf(m_comboKey));
            for (SelectedLeg leg : m_legs) {
                int ratio = leg.getRatio() * leg.getQuantity();
                key.append(';').append(ConidExchange.parseConid(leg.getContract().getConidEx())).append('/')
                        .append(leg.getSide() == 'S' ? -ratio : ratio);
            }
            return key.toString();
        }
    }

    public void setComboKey(String comboKey) {
        m_comboKey = comboKey;
    }

    /** The account the legs are priced and ordered for: the selected one, null before the account list. */
    public String getAccountId() {
        account.Account account = ConnectionController.getInstance().getCurrentAccount();
        return account != null ? account.getAccountId() : null;
    }

    /** While inactive (the chain isn't subscribed) changes are kept but not told; turning active tells them. */
    public void setActive(boolean active) {
        boolean was = m_active;
        m_active = active;
        if (active && !was) {
            changed();
        }
    }

    public boolean isEmpty() {
        synchronized (m_legs) {
            return m_legs.isEmpty();
        }
    }

    /** The SelectedLeg (ComboLeg) items in the order they were added; a copy. */
    public List getLegs() {
        synchronized (m_legs) {
            return new ArrayList(m_legs);
        }
    }

    /**
     * Adds the chain side as a leg; false when its contract is unknown, it is a leg already or the
     * set is full. Silent: the listener is not told.
     */
    public boolean addLeg(AllocationStateStore leg, Right right, String description, boolean subscribed, boolean silent) {
        synchronized (m_legs) {
            if (leg == null || leg.getConIdEx() == null || m_legs.size() >= MAX_LEGS || indexOf(leg.getConIdEx()) >= 0) {
                return false;
            }
            if (leg.getSide() == null) {
                leg.setSide(Side.BUY);
            }
            String text = description != null ? description
                    : leg.isStockLeg() ? null : leg.getStrike() + (right != null ? " " + right.code() : "");
            m_legs.add(new SelectedLeg(leg, right, String.valueOf(m_nextLegId++), text));
        }
        m_active = subscribed;
        if (!silent) {
            changed();
        }
        return true;
    }

    /**
     * The user edits the leg of that id: with remove it leaves the set, to be picked again on the
     * chain (the ratio stays as it was given).
     */
    public void editLeg(LegContract contract, String legId, int ratio, boolean remove, boolean silent) {
        synchronized (m_legs) {
            for (int i = 0; remove && i < m_legs.size(); i++) {
                if (m_legs.get(i).getLegId().equals(legId)) {
                    m_legs.remove(i).getLeg().setSide(null);
                    break;
                }
            }
        }
        if (!silent) {
            changed();
        }
    }

    /** The leg's side or quantity changed: its chain side follows, the net price is worked out anew. */
    public void updateLeg(ComboLeg leg) {
        if (leg instanceof SelectedLeg) {
            ((SelectedLeg) leg).getLeg().setSide(leg.getSide() == 'S' ? Side.SELL : Side.BUY);
        }
        changed();
    }

    /** The number of legs the combo editor shows. */
    public void setLegCount(int count) {
        m_legCount = count;
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public PriceModel getPriceModel() {
        return m_priceModel;
    }

    /** The net price of the legs: NaN when a leg's price is unknown. */
    public double getNetPrice() {
        return m_priceModel.getValue();
    }

    private void changed() {
        double net = 0;
        synchronized (m_legs) {
            for (SelectedLeg leg : m_legs) {
                net += leg.signedPrice();
            }
        }
        m_priceModel.setValue(net);
        Listener listener = m_listener;
        if (m_active && listener != null) {
            listener.onChanged();
        }
    }

    private int indexOf(String conidEx) {
        for (int i = 0; i < m_legs.size(); i++) {
            if (conidEx.equals(m_legs.get(i).getContract().getConidEx())) {
                return i;
            }
        }
        return -1;
    }
}
