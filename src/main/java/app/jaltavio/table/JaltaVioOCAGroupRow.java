package app.jaltavio.table;

import java.util.ArrayList;
import java.util.List;

import messages.BaseRequest;

import orders.OrderRecord3;

/**
 * The header row of an OCO (one cancels other) group in the orders list: it stands for the group,
 * not for an order, and holds the descriptions shown for the group.
 */
public class JaltaVioOCAGroupRow extends OrderRow {
    private final String m_ocaGroupId;
    private final List m_descriptions;

    public JaltaVioOCAGroupRow(String ocaGroupId, List descriptions) {
        super(new OrderRecord3(new BaseRequest("?")), null);
        m_ocaGroupId = ocaGroupId;
        m_descriptions = descriptions != null ? new ArrayList(descriptions) : new ArrayList();
    }

    @Override
    public String getDisplayIdOrNull() {
        return m_ocaGroupId;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public List getDescriptions() {
        return m_descriptions;
    }
}
