/*
 * Holds one chosen contract as a request message. Symbol, currency, type code, exchange, groups,
 * filters and issuers are read from its tagged fields. The filter, tradable, forced and extra-key
 * settings are plain fields set by callers. Helpers parse the delimited group, issuer and filter
 * strings into structures. ContractSelector.SelectedContract copies all of this when a selection
 * starts.
 */
package contract;

import atws.shared.persistent.AppConfig;

import com.connection.fix.FixUtils;

import app.resources2.ResourceStrings;

import app.contracts.DerivativeType;
import app.contracts.SecType;

import messages.BaseRequest;

import resources.StringIds;

import app.tagging.FieldTags;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import utils.DelimitedVector;
import utils.Logger2;
import utils.TextUtils;

public class ContractData extends BaseRequest {
    public boolean hasFilter;
    public String filterValue;
    public String searchText;
    public boolean tradable;
    public String extraKey;
    /**
     * When set, overrides the label that resolveDisplayCurrency returns for bag types.
     */
    public boolean forced = false;

    public ContractData() {
        super("");
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String text) {
        searchText = text;
    }

    public String getSymbol() {
        return FieldTags.SYMBOL.read(this);
    }

    public String getCurrency() {
        return FieldTags.CURRENCY.read(this);
    }

    public int getTypeCode() {
        return FieldTags.TYPE_CODE.getInt(this);
    }

    public String getExchange() {
        return FieldTags.EXCHANGE.read(this);
    }

    public String getPrimaryExchange() {
        return FieldTags.PRIMARY_EXCHANGE.read(this);
    }

    public String getGroupString() {
        return FieldTags.GROUPS.read(this);
    }

    public TypeGroupSection.ParsedValues getGroups() {
        String group = getGroupString();
        // An unset string gives empty values. A string with neither a list delimiter nor a ";true"
        // marker is split on ";" into plain values with no default. Example: "A;B" gives [A, B].
        // Anything else goes through parseStringValues, which handles lists and default markers.
        return StringUtils.isNotNull(group) ? (!group.contains(FixUtils.LIST_DELIMITER) && !group.contains(";true") ? new TypeGroupSection.ParsedValues(TextUtils.split(group, ";")) : TypeGroupSection.parseStringValues(group)) : new TypeGroupSection.ParsedValues(new ArrayList(0));
    }

    public String resolveDisplayCurrency() {
        // Decodes the type from the currency field.
        SecType type = SecType.fromCode(getCurrency());
        if (type.isBagType()) {
            DerivativeType derivativeType = DerivativeType.parse(getSymbol());
            // Uses the derivative type's short name unless legacy option chains are shown or no
            // short name exists; otherwise it uses the full name. A set filter value replaces
            // this, and forced replaces both.
            String exchange = (!AppConfig.instance.isShowLegacyOptionChains() && derivativeType.getShortName() != null) ? derivativeType.getShortName() : derivativeType.getName();
            String value = hasFilterValue() ? getFilterValue() : exchange;
            return forced ? ResourceStrings.getString(StringIds.forcedLabel) : value;
        } else
            return type.resolveName();
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }

    /**
     * Splits the issuer field into items, then each item into value and optional text, with text
     * falling back to the value. Empty items are logged and skipped.
     */
    public List getIssuerList() {
        List list = new ArrayList();
        String string = FieldTags.ISSUERS.read(this);
        if (StringUtils.isNotNull(string))
            for (String s : (List<String>) TextUtils.splitToList(string, FixUtils.LIST_DELIMITER)) {
                List<String> fields = TextUtils.splitToList(s, FixUtils.PAIR_DELIMITER);
                if (!Logger2.isEmpty(fields)) {
                    final String value = fields.get(0);
                    final String text = (fields.size() > 1) ? fields.get(1) : value;
                    list.add(new BondFilteringCommand.FilterValue(value, text));
                } else
                    Logger2.err(String.format("contract.TypeGroupSection.issuerList failed to parse \"%s\" from \"%s\"", s, string));
            }
        return list;
    }

    public String getFilterString() {
        return FieldTags.FILTERS.read(this);
    }

    public DelimitedVector getFilterList() {
        String list = getFilterString();
        // Returns an empty vector when no filter string is set, so callers can test size directly.
        return StringUtils.isNotNull(list) ? TextUtils.split(list, ";") : new DelimitedVector();
    }

    public void setTradable(boolean tradable) {
        this.tradable = tradable;
    }

    public boolean isTradable() {
        return tradable;
    }

    /**
     * Sets the flag and value together. hasFilterValue reads only the flag, so it can be true
     * while the value is null.
     */
    public void setFilterValue(boolean hasFilter, String filterValue) {
        this.hasFilter = hasFilter;
        this.filterValue = filterValue;
    }

    public boolean hasFilterValue() {
        return hasFilter;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public String getExtraKey() {
        return extraKey;
    }

    public void setExtraKey(String extraKey) {
        this.extraKey = extraKey;
    }
}
