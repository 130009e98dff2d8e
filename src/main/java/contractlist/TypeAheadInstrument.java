package contractlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import app.contracts.ConidExchange;
import app.contracts.OptionChain;

import contract.ContractData;
import contract.OptionsWizardMode;

/**
 * A type-ahead search result: one chain (company) with the derivatives it offers as children,
 * chosen as QueryContractAdapter's cards choose them (visible contracts, spread templates, the
 * wizard mode). The search pattern and the sort flag change nothing in the row, as in the main
 * build's type-ahead rows. A null chain gives a row with no texts and no children.
 */
public class TypeAheadInstrument implements ContractListItem {
    private final OptionChain m_chain;
    private final List<ContractListItem> m_children = new ArrayList<>();

    public TypeAheadInstrument(OptionChain chain, Pattern searchPattern, boolean sortName, boolean showAll,
                               OptionsWizardMode wizardMode) {
        m_chain = chain;
        if (chain != null) {
            List derivatives = OptionChain.applyWizardMode(
                    OptionChain.addSpreadTemplates(chain.getVisibleContracts(showAll), chain.getContracts()), wizardMode);
            for (Object derivative : derivatives) {
                m_children.add(new DerivativeItem((ContractData) derivative));
            }
        }
    }

    /** The chain the row stands for; handed to the search when a derivative is picked. */
    public OptionChain subsection() {
        return m_chain;
    }

    public List<ContractListItem> getChildren() {
        return Collections.unmodifiableList(m_children);
    }

    /** Company name: the description, else the company tag. */
    public String getTitle() {
        if (m_chain == null) {
            return null;
        }
        String description = m_chain.getDescription();
        return description != null ? description : m_chain.getCompanyName();
    }

    /** The symbol. */
    public String getSubtitle() {
        return m_chain != null ? m_chain.getSymbol() : null;
    }

    /** The chain's conid, whose company logo the row shows; null when the chain came without one. */
    public Integer getSectionCount() {
        return m_chain != null && m_chain.getConid() != 0 ? m_chain.getConid() : null;
    }

    /** The exchanges the chain trades on (its leg keys), shown after the symbol. */
    public String getSectionDescription() {
        return m_chain != null ? m_chain.getLegKeys() : null;
    }

    /** The sec type code of the first derivative. */
    public String getSectionId() {
        return m_children.isEmpty() ? null : ((DerivativeItem) m_children.get(0)).typeGroupSection().getCurrency();
    }

    /** The backend's status label of the chain's contract (e.g. halted); null shows none. */
    public String getSectionCode() {
        return m_chain != null ? m_chain.getStatusLabel() : null;
    }

    public String getFirstExchange() {
        return m_chain != null ? m_chain.getExchange() : null;
    }

    /** The chain's contract as an encoded conid/exchange, the key of its watchlist quote. */
    public String getFirstSymbol() {
        return m_chain != null ? new ConidExchange(m_chain.getConid(), m_chain.getExchange()).encode() : "";
    }

    @Override
    public OptionChain getValue() {
        return m_chain;
    }

    @Override
    public int getChildCount() {
        return m_children.size();
    }

    @Override
    public int getViewType() {
        return 0;
    }
}
