/*
 * Defines the fixed set of security types as SecType constants, each holding a code, a label and a
 * way to get its display name. Every instance is registered in a code-keyed table, so fromCode can
 * map a code back to its constant, with UNKNOWN as the fallback. The static block creates that
 * table before the constants, then builds the type lists; two of these lists depend on feature and
 * build flags that are read once at class load. The static predicates test a type against single
 * constants or against these lists, many by reference, which works because fromCode hands out the
 * registered instances.
 */
package app.contracts;

import control.AllowedFeatures;
import control.ConnectionController;
import control.Record;

import app.resources2.ResourceStrings;

import resources.StringIds;

import strings.AppStrings;

import text.StringUtils;

import utils.FeaturesHelper;
import utils.Logger2;
import utils.MacAddressProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public class SecType {
    /**
     * Starts false, and isFeatureReady needs it set as well as MacAddressProvider's isSecure
     * check.
     */
    public static final AtomicBoolean featureReady;
    /**
     * Code-to-type table filled by every constructor. It is a Hashtable, so a null code throws,
     * and a second type with the same code replaces the first in fromCode.
     */
    public static final Map byCode;
    public final String code;
    public final String label;
    /**
     * Name returned by resolveName when no supplier gives one. It is the only non-final name field
     * and is changed by setDisplayName.
     */
    public String displayName;
    /**
     * When non-null, it takes precedence in getDisplayName over both the supplier and displayName.
     */
    public final String fallbackName;
    /**
     * Set only by the Supplier constructor, used here by EVENT_CONTRACT, so that name is computed
     * on each call.
     */
    public Supplier nameSupplier;
    public static final SecType UNKNOWN;
    public static final SecType STOCK;
    public static final SecType FUTURES;
    public static final SecType OPTIONS;
    public static final SecType INDEX;
    public static final SecType FUTURES_OPTIONS;
    public static final SecType WARRANT;
    public static final SecType FOREX;
    public static final SecType BAG;
    public static final SecType INDIVIDUAL_OPTION;
    public static final SecType CFD;
    public static final SecType COMMODITY;
    public static final SecType BOND;
    public static final SecType BILL;
    public static final SecType FIXED;
    public static final SecType FUND;
    public static final SecType PHYSICAL_STANDARD;
    public static final SecType PHYSICAL_INSTANCE;
    public static final SecType FORWARD;
    public static final SecType INT_BAG;
    public static final SecType SBL;
    public static final SecType CRYPTO;
    public static final SecType EVENT_CONTRACT;
    public static final List supportedTypes;
    public static final List allTypes;
    public static final List stockTypes;
    public static final List fundTypes;
    public static final List fundOrCryptoTypes;
    public static final List optionalTypesUnmodifiable;
    public static final List optionalCodes;
    public static final List fundOrBondTypes;
    public static final List stockOrCryptoTypes;
    public static final List primaryTypes;
    public static final List secondaryTypes;
    public static final List tertiaryTypes;
    
    /**
     * The label doubles as the display name, with no fallback; for example, UNKNOWN's display name
     * is "Unknown".
     */
    public SecType(final String code, final String label) {
        this(code, label, label);
     }
    
    /**
     * Leaves displayName and fallbackName null, so resolveName returns null whenever the supplier
     * does.
     */
    public SecType(final String code, final String label, final Supplier nameSupplier) {
        this.code = code;
        this.label = label;
        this.displayName = null;
        this.fallbackName = null;
        this.nameSupplier = nameSupplier;
        SecType.byCode.put(code, this);
    }
    
    public SecType(final String code, final String label, final String displayName) {
        this(code, label, displayName, null);
    }
    
    public SecType(final String code, final String label, final String displayName, final String fallbackName) {
        this.code = code;
        this.label = label;
        this.displayName = displayName;
        this.fallbackName = fallbackName;
        this.nameSupplier = null;
        SecType.byCode.put(code, this);
    }
    
    public static boolean isFuturesLike(final SecType secType) {
        return SecType.FUTURES_OPTIONS == secType || SecType.FUTURES == secType;
    }
    
    public static boolean isFutures(final SecType secType) {
        return SecType.FUTURES == secType;
    }
    
    /**
     * Needs both futures support on the subscription manager and a code that resolves to FUT;
     * "FOP" gives false.
     */
    public static boolean isFuturesCode(final String code) {
        return ConnectionController.getInstance().getSubscriptionManager().isFuturesSupported() && isFutures(fromCode(code));
    }
    
    /**
     * Compares the nested issuer_type of fixed_data to "MUNI" with the literal first, so a missing
     * value gives false; the record itself must be non-null.
     */
    public static boolean isMunicipalBond(final Record record) {
        return "MUNI".equals(record.getNestedString("fixed_data", "issuer_type"));
    }
    
    /** Options, futures, their options and warrants derive from another contract. */
    public boolean isDerivative() {
        return isFuturesLike(this) || isOptionLike(this);
    }

    public static boolean isDerivative(final SecType secType) {
        return secType != null && secType.isDerivative();
    }

    public static boolean isNullOrUnknown(final SecType secType) {
        return secType == null || secType == SecType.UNKNOWN;
    }
    
    public static boolean isOptions(final SecType secType) {
        return SecType.OPTIONS == secType;
    }
    
    public static boolean isOptionsOrFop(final SecType secType) {
        return SecType.OPTIONS == secType || SecType.FUTURES_OPTIONS == secType;
    }
    
    /** A position of this type can be rolled: closed and reopened at a later expiry (options, futures options). */
    public static boolean isRollable(final SecType secType) {
        return isOptionsOrFop(secType);
    }

    /** Options are listed on contracts of this type: stocks, indexes and futures. */
    public static boolean isOptionable(final SecType secType) {
        return SecType.STOCK == secType || SecType.INDEX == secType || SecType.FUTURES == secType;
    }

    /** A contract search entry of this type code leads to the options screens: options, futures options or a bag of derivatives. */
    public static boolean isOptionType(final String code) {
        SecType secType = fromCode(code);
        return isOptionsOrFop(secType) || SecType.BAG == secType;
    }

    public static boolean isOptionLike(final SecType secType) {
        // True for OPT, FOP and WAR.
        return isOptionsOrFop(secType) || SecType.WARRANT == secType;
    }
    
    public static boolean isStock(final SecType secType) {
        return SecType.STOCK == secType;
    }
    
    /**
     * primaryTypes depends on the physical delivery flag, so PHYSS and PHYSI pass only when it was
     * enabled.
     */
    public static boolean isInPrimarySet(final SecType secType) {
        return SecType.primaryTypes.contains(secType);
    }
    
    public static boolean isInFundSet(final SecType secType) {
        // True for STOCK and FUND.
        return secType != null && SecType.fundTypes.contains(secType);
    }
    
    public static boolean isUnknownCode(final String code) {
        // Null, empty and "UNK" count as unknown. Any other string does not, even one absent from
        // byCode, which fromCode would still map to UNKNOWN.
        return StringUtils.isNullOrEmpty(code) || SecType.UNKNOWN.getCode().equals(code);
    }
    
    public static boolean isNotInList(final List list, final SecType secType) {
        return !list.contains(secType);
    }
    
    /**
     * The derivative types of stockTypes (futures, options, warrants, ...) are known by their bare
     * conid.
     */
    public static boolean usesConid(final SecType secType) {
        // True exactly for the members of stockTypes: FUT, OPT, WAR, IOPT, FOP, CFD, FWD and SLB.
        return secType != null && secType.isInSupportedList();
    }
    
    /**
     * A single instrument: no underlying, expiry or strike describes it, so it is not one of the
     * derivative types.
     */
    public static boolean isSingle(final SecType secType) {
        // STOCK, BOND and even UNKNOWN count as single; only null and the stockTypes members do
        // not.
        return secType != null && !usesConid(secType);
    }
    
    public static boolean isSingle(final String code) {
        // An empty or unregistered code resolves to UNKNOWN and so gives true.
        return isSingle(fromCode(code));
    }
    
    /**
     * Array factory for the toArray call in codesExcluding.
     */
    public static String[] newStringArray(final int size) {
        return new String[size];
    }
    
    static {
        featureReady = new AtomicBoolean();
        // Must exist before the first constructor runs, since each constructor registers itself
        // here.
        byCode = new Hashtable();
        UNKNOWN = new SecType("UNK", "Unknown");
        STOCK = new SecType("STK", "Stock", AppStrings.get(AppStrings.STOCK_NAME), AppStrings.get(AppStrings.STOCK_FULL_NAME));
        FUTURES = new SecType("FUT", "Futures", AppStrings.get(AppStrings.FUTURES_NAME), AppStrings.get(AppStrings.FUTURES_NAME));
        OPTIONS = new SecType("OPT", "Options", AppStrings.get(AppStrings.OPTIONS_NAME), AppStrings.get(AppStrings.OPTIONS_NAME));
        INDEX = new SecType("IND", "Index", AppStrings.get(AppStrings.INDEX_NAME), AppStrings.get(AppStrings.INDEX_FULL_NAME));
        FUTURES_OPTIONS = new SecType("FOP", "Futures Options", AppStrings.get(AppStrings.FUTURES_OPTIONS_NAME), AppStrings.get(AppStrings.FUTURES_OPTIONS_NAME));
        WARRANT = new SecType("WAR", "Warrant", AppStrings.get(AppStrings.WARRANT_NAME), AppStrings.get(AppStrings.WARRANT_FULL_NAME));
        FOREX = new SecType("CASH", "Forex", AppStrings.get(AppStrings.FOREX_NAME), AppStrings.get(AppStrings.FOREX_FULL_NAME));
        BAG = new SecType("BAG", "BAG", AppStrings.get(AppStrings.BAG_NAME));
        // Only two arguments, so the resource string serves as both label and display name.
        INDIVIDUAL_OPTION = new SecType("IOPT", AppStrings.get(AppStrings.INDIVIDUAL_OPTION_NAME));
        CFD = new SecType("CFD", "CFD", "CFD", AppStrings.get(AppStrings.CFD_FULL_NAME));
        COMMODITY = new SecType("CMDTY", "Commodity", AppStrings.get(AppStrings.COMMODITY_NAME), AppStrings.get(AppStrings.COMMODITY_FULL_NAME));
        BOND = new SecType("BOND", "Bond", AppStrings.get(AppStrings.BOND_NAME), AppStrings.get(AppStrings.BOND_NAME));
        BILL = new SecType("BILL", "Bill");
        FIXED = new SecType("FIXED", "Fixed");
        FUND = new SecType("FUND", "Fund", AppStrings.get(AppStrings.FUND_NAME), AppStrings.get(AppStrings.FUND_NAME));
        PHYSICAL_STANDARD = new SecType("PHYSS", "Physical Standard");
        PHYSICAL_INSTANCE = new SecType("PHYSI", "Physical Instance");
        FORWARD = new SecType("FWD", "Forward");
        INT_BAG = new SecType("Int BAG", "Int Comb");
        SBL = new SecType("SLB", "SBL");
        CRYPTO = new SecType("CRYPTO", "CRYPTO", AppStrings.get(AppStrings.CRYPTO_NAME));
        // Named through the getDisplayLabel supplier, so its name follows the label variant
        // current at the time it is asked.
        EVENT_CONTRACT = new SecType("EC", "Event Contracts", SecType::getDisplayLabel);
        supportedTypes = Arrays.asList(SecType.STOCK, SecType.OPTIONS, SecType.FUTURES, SecType.COMMODITY, SecType.CFD, SecType.WARRANT, SecType.BOND, SecType.BILL, SecType.FIXED, SecType.FUND, SecType.FUTURES_OPTIONS);
        allTypes = Arrays.asList(SecType.STOCK, SecType.OPTIONS, SecType.FUTURES, SecType.COMMODITY, SecType.CFD, SecType.WARRANT, SecType.FOREX, SecType.FUTURES_OPTIONS, SecType.EVENT_CONTRACT);
        // Members tested by isInSupportedList, and therefore by usesConid and isSingle; STOCK is
        // not among them.
        stockTypes = Arrays.asList(SecType.FUTURES, SecType.OPTIONS, SecType.WARRANT, SecType.INDIVIDUAL_OPTION, SecType.FUTURES_OPTIONS, SecType.CFD, SecType.FORWARD, SecType.SBL);
        fundTypes = Arrays.asList(SecType.STOCK, SecType.FUND);
        fundOrCryptoTypes = Arrays.asList(SecType.STOCK, SecType.FUND, SecType.CRYPTO, SecType.OPTIONS, SecType.BAG);
        optionalTypesUnmodifiable = Collections.unmodifiableList(Arrays.asList(SecType.CFD, SecType.FOREX));
        // Built from toString, which returns the code, so it holds "CFD" and "CASH".
        optionalCodes = Collections.unmodifiableList(Arrays.asList(SecType.CFD.toString(), SecType.FOREX.toString()));
        fundOrBondTypes = Arrays.asList(SecType.FUND, SecType.BOND);
        stockOrCryptoTypes = Arrays.asList(SecType.STOCK, SecType.CRYPTO);
        // Arrays.asList lists are fixed-size, so a list is copied into an ArrayList before
        // optional types are appended to it.
        List primaryList = Arrays.asList(SecType.STOCK, SecType.FUTURES, SecType.OPTIONS, SecType.INDEX, SecType.FUTURES_OPTIONS, SecType.WARRANT, SecType.FOREX, SecType.COMMODITY, SecType.CFD, SecType.BAG, SecType.INDIVIDUAL_OPTION, SecType.BOND, SecType.BILL, SecType.FIXED, SecType.FUND, SecType.CRYPTO, SecType.EVENT_CONTRACT);
        List secondaryList = Arrays.asList(SecType.STOCK, SecType.INDEX, SecType.OPTIONS, SecType.FUTURES, SecType.FUND, SecType.FOREX, SecType.COMMODITY, SecType.CFD, SecType.WARRANT, SecType.BOND, SecType.CRYPTO, SecType.FUTURES_OPTIONS);
        final List tertiaryList = Arrays.asList(SecType.STOCK, SecType.OPTIONS, SecType.FUTURES, SecType.FOREX, SecType.COMMODITY, SecType.CFD, SecType.WARRANT, SecType.BOND, SecType.BILL, SecType.FIXED, SecType.FUND, SecType.CRYPTO);
        // PHYSS and PHYSI join primaryTypes only when the physical delivery flag reports enabled,
        // with true as the argument.
        if (AllowedFeatures.physicalDeliveryFlag.isEnabled(true)) {
            primaryList = new ArrayList(primaryList);
            primaryList.add(SecType.PHYSICAL_STANDARD);
            primaryList.add(SecType.PHYSICAL_INSTANCE);
        }
        // EVENT_CONTRACT joins secondaryTypes only outside debug builds.
        if (!ConnectionController.isDebugBuild()) {
            secondaryList = new ArrayList(secondaryList);
            secondaryList.add(SecType.EVENT_CONTRACT);
        }
        // Read-only views; the flags they depend on were read once, at class load.
        primaryTypes = Collections.unmodifiableList(primaryList);
        secondaryTypes = Collections.unmodifiableList(secondaryList);
        tertiaryTypes = Collections.unmodifiableList(tertiaryList);
    }

    /** A CFD mirrors its underlying's prices, so the market data panel offers no underlying tab for it. */
    public static final SecType WITHOUT_UNDERLYING_TAB = CFD;
    /** Order rules that change with the side: crypto (its quantity or cash display rule goes by order type and side). */
    public static final SecType SIDE_DEPENDENT = CRYPTO;
    /** Order rules that change with the side, for combos: a combo's legs turn with its side. */
    public static final SecType SIDE_DEPENDENT_COMBO = BAG;

    /** An event contract's side is the outcome it buys (its own event trader buttons), so the order screen can't switch it. */
    public static boolean isSideFixed(final SecType secType) {
        return secType == EVENT_CONTRACT;
    }

    /** An index is not traded itself: its screen keeps the side it was opened with. */
    public static boolean isSideRestricted(final SecType secType) {
        return secType == INDEX;
    }
    
    public static boolean isInSecondarySet(final SecType secType) {
        // True only for STOCK and CRYPTO.
        return !isNullOrUnknown(secType) && SecType.stockOrCryptoTypes.contains(secType);
    }
    
    public static boolean isInFundOrCryptoSet(final SecType secType) {
        // True for STOCK, FUND, CRYPTO, OPTIONS and BAG.
        return SecType.fundOrCryptoTypes.contains(secType);
    }
    
    public static List getSecondaryTypes() {
        return SecType.secondaryTypes;
    }
    
    public static List getPrimaryTypes() {
        return SecType.primaryTypes;
    }
    
    public static List getSupportedTypes() {
        return SecType.supportedTypes;
    }
    
    public static List getTertiaryTypes() {
        return SecType.tertiaryTypes;
    }
    
    public static List getAllTypes() {
        return SecType.allTypes;
    }
    
    /**
     * Splits on ";" and maps each part through fromCode, which never returns null, so unregistered
     * or empty parts appear as UNKNOWN. For example, "STK;XYZ" gives [STOCK, UNKNOWN], and "STK;"
     * gives [STOCK] because String.split drops trailing empty parts. Null gives an empty list.
     */
    public static List parseTypes(final String codes) {
        final ArrayList list = new ArrayList<>();
        if (codes == null) {
            return list;
        }
        for (final String code : codes.split(";")) {
            final SecType secType = fromCode(code);
            if (secType != null) {
                list.add(secType);
            }
        }
        return list;
    }
    
    /**
     * Puts ";" only between elements, so {"STK", "OPT"} gives "STK;OPT" and a single element gets
     * no separator.
     */
    public static String joinCodes(final String[] codes) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codes.length; ++i) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(codes[i]);
        }
        return sb.toString();
    }
    
    /**
     * Same format, built from each type's code; every element must be a SecType or the cast fails.
     */
    public static String joinTypes(final List list) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); ++i) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(((SecType) list.get(i)).getCode());
        }
        return sb.toString();
    }
    
    public static String[] codesExcluding(final List list) {
        // Codes of primaryTypes that are not in the given list, in primaryTypes order. For
        // example, a list of [STOCK] gives an array starting with "FUT".
        return (String[]) ((List<SecType>) getPrimaryTypes()).stream().filter(secType -> SecType.isNotInList(list, secType)).map(SecType::getCode).toArray(size -> newStringArray(size));
    }
    
    /**
     * Never returns null: null, empty and unregistered codes all give UNKNOWN.
     */
    public static SecType fromCode(final String code) {
        if (StringUtils.isNullOrEmpty(code)) {
            return SecType.UNKNOWN;
        }
        final SecType secType = (SecType) SecType.byCode.get(code);
        return (secType != null) ? secType : SecType.UNKNOWN;
    }
    
    /** The type of the code, as fromCode. */
    public static SecType get(final String code) {
        return fromCode(code);
    }

    public static String getDisplayLabel() {
        // Variants 1 and 2 select the variant label; null or any other value gives the default
        // label.
        final Integer variant = FeaturesHelper.getInstance().getLabelVariant();
        if (variant == null || (variant != 1 && variant != 2)) {
            return ResourceStrings.getString(StringIds.EVENT_CONTRACTS_LABEL);
        }
        return ResourceStrings.getString(StringIds.EVENT_CONTRACTS_LABEL_VARIANT);
    }
    
    public static boolean isInOptionalList(final SecType secType) {
        return secType != null && getOptionalTypes().contains(secType);
    }
    
    public static List getOptionalTypes() {
        // Both optional lists are empty unless the CN build flag is on.
        return AllowedFeatures.isCnBuildFlag() ? SecType.optionalTypesUnmodifiable : Collections.EMPTY_LIST;
    }
    
    public static List getOptionalCodes() {
        return AllowedFeatures.isCnBuildFlag() ? SecType.optionalCodes : Collections.EMPTY_LIST;
    }
    
    public static boolean isBond(final SecType secType) {
        return SecType.BOND == secType;
    }
    
    public static boolean isBondOrBill(final SecType secType) {
        // Compared through equals, which means by code.
        return SecType.BOND.equals(secType) || SecType.BILL.equals(secType);
    }
    
    public static boolean isForex(final SecType secType) {
        return SecType.FOREX == secType;
    }
    
    public static boolean isBag(final SecType secType) {
        return secType == SecType.BAG;
    }
    
    public static boolean isCrypto(final SecType secType) {
        return SecType.CRYPTO == secType;
    }

    /** Contracts of the type may have no symbol and are named by their description: bonds, bills, funds and combos. */
    public static boolean needsDescription(final String code) {
        SecType secType = fromCode(code);
        // fromCode is never null, so this is true exactly for BOND, BILL, FUND and BAG.
        return secType != null && (secType.isBondLike() || secType.isBagType());
    }

    /** Quantities of the type come in fractions (sized by the size decimals): crypto currencies. */
    public static boolean isFractionalType(final SecType secType) {
        return isCrypto(secType);
    }

    /** Orders of the type are sized in a cash amount (dollars), not in units: crypto currencies. */
    public static boolean isCashQuantityType(final SecType secType) {
        return isCrypto(secType);
    }

    /** An equity (stock) contract. */
    public static boolean isEquity(final SecType secType) {
        return isStock(secType);
    }
    
    public static boolean isFeatureReady() {
        return MacAddressProvider.getInstance().isSecure() && SecType.featureReady.get();
    }
    
    public static boolean isFundRecord(final Record record) {
        // A null record gives false, as does a record whose sec type code does not resolve to
        // FUND.
        return record != null && SecType.FUND == fromCode(record.getSecType());
    }
    
    public static boolean isFund(final SecType secType) {
        return SecType.FUND == secType;
    }
    
    public boolean isStockType() {
        return isStock(this);
    }
    
    public boolean isNotIndex() {
        return this != SecType.INDEX;
    }
    
    public boolean isAvailableFor(final Record record) {
        // With restricted access, the record must be non-null, its permission must read as true
        // through Logger2.toBoolean (default false), and the type must be in primaryTypes. Without
        // restricted access the record is ignored and every type except INDEX is available.
        if (ConnectionController.getInstance().getSubscriptionManager().isRestrictedAccess()) {
            return record != null && Logger2.toBoolean(record.getPermission(), false) && isInPrimarySet(this);
        }
        return this.isNotIndex();
    }

    /** Whether the record of this type may be traded: as isAvailableFor. */
    public boolean isTradingSupported(final Record record) {
        return isAvailableFor(record);
    }
    
    public String getCode() {
        return this.code;
    }
    
    public boolean codeEquals(final String other) {
        return this.code.equals(other);
    }
    
    public String getName() {
        return this.label;
    }
    
    public String getDisplayName() {
        // A non-null fallbackName wins. For example, STOCK returns its full name string, while
        // EVENT_CONTRACT, which has none, asks its supplier.
        return (this.fallbackName == null) ? this.resolveName() : this.fallbackName;
    }
    
    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }
    
    public boolean isFuturesOrWarrant() {
        // True for OPT, FOP and WAR.
        return SecType.OPTIONS.equals(this) || SecType.FUTURES_OPTIONS.equals(this) || SecType.WARRANT.equals(this);
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final SecType secType = (SecType)o;
        return Logger2.safeEquals(this.code, secType.code);
    }
    
    public String resolveName() {
        // The supplier's value wins when non-null; otherwise displayName is returned, which is
        // null for types built with the supplier constructor.
        if (this.nameSupplier != null) {
            final String name = (String) this.nameSupplier.get();
            if (name != null) {
                return name;
            }
        }
        return this.displayName;
    }
    
    public boolean isInSupportedList() {
        return SecType.stockTypes.contains(this);
    }
    
    public boolean isBondLike() {
        return SecType.BOND == this || SecType.BILL == this || SecType.FUND == this;
    }
    
    public boolean isBagType() {
        return SecType.BAG.equals(this);
    }

    /** Related positions may exist for every known type; the section hides itself when none came. */
    public boolean hasMelroVia() {
        // True for every non-null type other than UNKNOWN.
        return !isNullOrUnknown(this);
    }
    
    @Override
    public String toString() {
        // Returns the code, which optionalCodes and ContractDetailsRequest.create use as the
        // type's wire value.
        return this.code;
    }
    
    public boolean isFundType() {
        return isFund(this);
    }
}
