/*
 * Holds the descriptive strings of one contract for other code to read. It is filled either by the
 * six-argument constructor or, after the empty constructor, through the setters. Getters hand back
 * each field exactly as stored, so an unset field reads as null, except the not-tradable flag,
 * which reads as false. Only hasLegs and underlyingSymbol work out a value from the fields.
 */
package app.contracts;

/**
 * The details of a contract that the backend sends with its market data: names, listing,
 * classification and the underlying of a derivative. Fields that did not arrive are null.
 */
public class ContractDetails {

    private String m_underlying;
    private String m_underlyingConid;
    private String m_symbol;
    private String m_companyName;
    private String m_listingExchange;
    private String m_description;
    private String m_industry;
    private String m_category;
    private String m_exchange;
    private String m_secType;
    private String m_primary;
    private String m_sector;
    private String m_lotSize;
    private String m_code;
    private String m_root;
    private String m_title;
    private String m_multiplier;
    /**
     * A Boolean rather than a boolean, so "not known" (null) stays apart from true and false.
     */
    private Boolean m_expiring;
    /**
     * A primitive, so a contract counts as tradable until setNotTradable(true) is called.
     */
    private boolean m_notTradable;
    private String m_sign;
    private String m_customName;
    private String m_tradingClass;
    private String m_name;

    /**
     * Leaves every String and the Boolean null and the flag false, for the setters to fill.
     */
    public ContractDetails() {
    }

    /**
     * Sets only these six fields; the rest stay at their defaults, so getLotSize() gives null
     * after this constructor.
     */
    public ContractDetails(String underlying, String symbol, String companyName, String exchange, String secType, String description) {
        m_underlying = underlying;
        m_symbol = symbol;
        m_companyName = companyName;
        m_exchange = exchange;
        m_secType = secType;
        m_description = description;
    }

    /** A combo (BAG) contract is made of legs. */
    public boolean hasLegs() {
        // With the literal first, a null security type gives false instead of throwing; the match
        // is case-sensitive, so "bag" is not a combo.
        return "BAG".equals(m_secType);
    }

    /** The label of the contract: its symbol. */
    public String getLabel() {
        return m_symbol;
    }

    /** The symbol of the underlying, else the contract's own symbol. */
    public String underlyingSymbol() {
        // An empty underlying counts as missing: underlying "" with symbol "ES" gives "ES", while
        // "SPX" gives "SPX"; if both are null the result is null.
        return m_underlying != null && m_underlying.length() > 0 ? m_underlying : m_symbol;
    }

    /**
     * Gives the company name, the same value as getCompanyName.
     */
    public String underlyingName() {
        return m_companyName;
    }

    public String symbolName() {
        return m_symbol;
    }

    public String getUnderlying() {
        return m_underlying;
    }

    public String getUnderlyingConid() {
        return m_underlyingConid;
    }

    public String getSymbol() {
        return m_symbol;
    }

    public String getCompanyName() {
        return m_companyName;
    }

    public String getListingExchange() {
        return m_listingExchange;
    }

    public String getDescription() {
        return m_description;
    }

    public String getIndustry() {
        return m_industry;
    }

    public String getCategory() {
        return m_category;
    }

    public String getExchange() {
        return m_exchange;
    }

    public void setSymbol(String symbol) {
        m_symbol = symbol;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public void setSecType(String secType) {
        m_secType = secType;
    }

    public String getPrimary() {
        return m_primary;
    }

    public void setPrimary(String primary) {
        m_primary = primary;
    }

    public String getSector() {
        return m_sector;
    }

    public void setSector(String sector) {
        m_sector = sector;
    }

    public String getLotSize() {
        return m_lotSize;
    }

    public void setLotSize(String lotSize) {
        m_lotSize = lotSize;
    }

    public String getCode() {
        return m_code;
    }

    public String getRoot() {
        return m_root;
    }

    public String getTitle() {
        return m_title;
    }

    public String getMultiplier() {
        return m_multiplier;
    }

    /**
     * May return null, so unboxing the result straight into a boolean throws a
     * NullPointerException.
     */
    public Boolean isExpiring() {
        return m_expiring;
    }

    public void setExpiring(Boolean expiring) {
        m_expiring = expiring;
    }

    /** The details mark the contract as one that can't be traded. */
    public boolean isNotTradable() {
        return m_notTradable;
    }

    public void setNotTradable(boolean notTradable) {
        m_notTradable = notTradable;
    }

    public String getSign() {
        return m_sign;
    }

    public String getCustomName() {
        return m_customName;
    }

    public String getTradingClass() {
        return m_tradingClass;
    }

    public String getName() {
        return m_name;
    }
}
