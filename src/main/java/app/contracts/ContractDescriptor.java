package app.contracts;

import app.tagging.FieldTags;
import messages.FieldData;

/**
 * One contract of a contract search answer: the fields of its group in the answer. The search
 * list names it by its symbol and company, groups it under its section type and emphasises it
 * when the answer marks it with a section exchange.
 */
public class ContractDescriptor {

    private final FieldData m_data;

    public ContractDescriptor(FieldData data) {
        m_data = data;
    }

    public String getConId() {
        return FieldTags.CONID.getString(m_data);
    }

    public SecType getSecType() {
        return SecType.fromCode(FieldTags.SEC_TYPE.getString(m_data));
    }

    public String getPrimaryName() {
        return FieldTags.SYMBOL.getString(m_data);
    }

    public String getSecondaryName() {
        return FieldTags.COMPANY_NAME.getString(m_data);
    }

    /** The section that the contract is listed under; null where the answer gives none. */
    public String getPrefix() {
        return FieldTags.SECTION_TYPE.getString(m_data);
    }

    public String getSuffix() {
        return FieldTags.SECTION_EXCHANGE.getString(m_data);
    }

    @Override
    public String toString() {
        return getPrimaryName() + " (" + getConId() + ")";
    }
}
