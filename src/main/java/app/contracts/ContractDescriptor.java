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

    /** The context id that keys the contract's records (TYPE_CODE, which starts each contract's group); unset: Integer.MAX_VALUE. */
    public int getContextId() {
        return FieldTags.TYPE_CODE.readInt(m_data);
    }

    /** The CFD code of the contract (CFD_SYMBOL); null where it is none. */
    public String getCfCode() {
        return FieldTags.CFD_SYMBOL.getString(m_data);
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

    public String getExchange() {
        return FieldTags.EXCHANGE.getString(m_data);
    }

    public String getCurrency() {
        return FieldTags.CURRENCY.getString(m_data);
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
