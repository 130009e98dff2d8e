/*
 * Caches contract search results per request and builds the labels shown for found contracts.
 * Requests become string keys through cacheKey and joinKeys, and getCached, putCached and
 * removeCached all work on that key space in one Hashtable of ContractCacheEntry objects.
 * trimCache empties the table once it grows past 100 entries, and copyCacheTo hands the same table
 * to another selector. groupByPrefix wraps descriptors in ContractSearchItem, whose toString gives
 * each result's label.
 */
package app.contract.select;

import app.contracts.ContractDescriptor;
import app.contracts.RequestBuilder;
import app.contracts.SecType;
import app.resources2.ResourceStrings;

import contract.ContractSelector;

import resources.StringIds;

import text.StringUtils;

import java.util.Hashtable;

public abstract class ContractSearchBase extends ContractSelector {
    /**
     * Maps keys from cacheKey or joinKeys to ContractCacheEntry values. After copyCacheTo it can
     * be shared by several instances, so clearing it on one clears it for all of them.
     */
    public Hashtable cache = new Hashtable();

    public static class ContractSearchItem {
        public ContractDescriptor item;

        public ContractSearchItem(ContractDescriptor contractDescriptor) {
            this.item = contractDescriptor;
        }

        public ContractDescriptor getItem() {
            return this.item;
        }

        @Override
        public String toString() {
            // A null item gives the no-contract text. An empty primary name falls back to the
            // secondary name. When both names are non-empty they go to concat with a single space
            // between them, so "ABC" and "Corp" give "ABC Corp". A non-empty suffix passes the
            // label through emphasize.
            ContractDescriptor contractDescriptor = this.item;
            if (contractDescriptor == null) {
                return ResourceStrings.getString(StringIds.NO_CONTRACT);
            }
            String primaryName = contractDescriptor.getPrimaryName();
            String secondaryName = this.item.getSecondaryName();
            if (StringUtils.isEmpty(primaryName)) {
                primaryName = secondaryName;
            } else if (!StringUtils.isEmpty(secondaryName)) {
                primaryName = utils.StringUtils.concat(primaryName, " ", secondaryName);
            }
            return StringUtils.isNotEmpty(this.item.getSuffix()) ? utils.StringUtils.emphasize(primaryName) : primaryName;
        }
    }

    public static class ContractCacheEntry {
        /**
         * Created lazily by putChild, so getChild and removeChild return null until the first
         * child is stored.
         */
        public Hashtable children;
        public utils.DelimitedVector primary;
        public utils.DelimitedVector secondary;
        public Hashtable properties = new Hashtable();

        public ContractCacheEntry(utils.DelimitedVector primary, utils.DelimitedVector secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        public utils.DelimitedVector primary() {
            return this.primary;
        }

        public Hashtable getChild(String key) {
            Hashtable hashtable = this.children;
            if (hashtable == null) {
                return null;
            }
            return (Hashtable) hashtable.get(key);
        }

        public String getProperty(String key) {
            if (StringUtils.isNotEmpty(key)) {
                return (String) this.properties.get(key);
            }
            return null;
        }

        public void setProperty(String key, String value) {
            // Empty keys and empty values are ignored, so a property cannot be cleared by setting
            // it to an empty string.
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                this.properties.put(key, value);
            }
        }

        public void putChild(String key, Hashtable child) {
            if (this.children == null) {
                this.children = new Hashtable();
            }
            this.children.put(key, child);
        }

        public utils.DelimitedVector secondary() {
            return this.secondary;
        }

        public Object removeChild(String key) {
            Hashtable hashtable = this.children;
            if (hashtable == null) {
                return null;
            }
            return hashtable.remove(key);
        }
    }

    /** Groups the given contracts into search items keyed by their prefix. */
    public static Hashtable groupByPrefix(utils.DelimitedVector contracts) {
        Hashtable hashtable = new Hashtable();
        for (int i = 0; i < contracts.size(); i++) {
            ContractDescriptor contractDescriptor = (ContractDescriptor) contracts.get(i);
            String prefix = contractDescriptor.getPrefix();
            SecType secType = contractDescriptor.getSecType();
            // Null prefixes and every BOND or BILL contract share the empty-string group, whatever
            // prefix they carry. Within a group, items keep their input order.
            if (prefix == null || StringUtils.isEqual(SecType.BOND, secType) || StringUtils.isEqual(SecType.BILL, secType)) {
                prefix = "";
            }
            utils.DelimitedVector group = (utils.DelimitedVector) hashtable.get(prefix);
            if (group == null) {
                group = new utils.DelimitedVector();
                hashtable.put(prefix, group);
            }
            group.add(new ContractSearchItem(contractDescriptor));
        }
        return hashtable;
    }

    /**
     * Skips null parts and adds "_" only once the result is non-empty. So ("A", null, "B") gives
     * "A_B" and ("", "B") gives "B", but an empty part after a non-empty one still adds a
     * separator: ("A", "", "B") gives "A__B".
     */
    public static String joinKeys(String... strArr) {
        String str = "";
        for (String str2 : strArr) {
            if (str2 != null) {
                if (!StringUtils.isEmpty(str)) {
                    str = str + "_";
                }
                str = str + str2;
            }
        }
        return str;
    }

    @Override
    public void onTypeSelected(int i) {
    }

    /**
     * Two literal no-result messages map to the localized not-found text; any other message is
     * wrapped in the search-error format.
     */
    public static String describeSymbol(String str) {
        return ("No symbol found".equals(str) || "No Contracts found".equals(str)) ? ResourceStrings.getString(StringIds.NO_SYMBOL_FOUND) : ResourceStrings.format(StringIds.SYMBOL_SEARCH_ERROR, str);
    }

    public void clear() {
        this.cache.clear();
    }

    public ContractCacheEntry getCached(RequestBuilder requestBuilder) {
        return (ContractCacheEntry) this.cache.get(cacheKey(requestBuilder));
    }

    public void putCached(RequestBuilder requestBuilder, ContractCacheEntry contractCacheEntry) {
        this.cache.put(cacheKey(requestBuilder), contractCacheEntry);
    }

    /**
     * This does not trim by age: at 101 entries or more the whole cache is emptied.
     */
    public void trimCache() {
        if (this.cache.size() > 100) {
            clear();
        }
    }

    public void copyCacheTo(ContractSearchBase contractSearchBase) {
        super.copyTo(contractSearchBase);
        // Assigns the same table rather than a copy, so later puts and clears on either instance
        // are seen by both.
        contractSearchBase.cache = this.cache;
    }

    /**
     * Total-value types key by the payload's text (or "" when there is none) and the source name;
     * other types key by order ref and rights id. With no payload and source "X" the key is just
     * "X".
     */
    public final String cacheKey(RequestBuilder requestBuilder) {
        return isTotalValueType() ? joinKeys(requestBuilder.getPayload() != null ? requestBuilder.getPayload().toString() : "", requestBuilder.getSourceName()) : joinKeys(requestBuilder.getOrderRef(), requestBuilder.getRightsId());
    }

    /**
     * The two parts must be given in the order cacheKey uses for this selector's type, or the key
     * will not match a stored entry.
     */
    public void removeCached(String str, String str2) {
        this.cache.remove(joinKeys(str, str2));
    }
}
