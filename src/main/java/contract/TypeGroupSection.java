/*
 * Parses a mass-contract reply. Header fields are read directly, three group strings become
 * ParsedValues, and each repeating group becomes a ContractDescriptor.
 * ContractSelector.requestMassContracts uses size and getFirst to choose between the single and
 * multiple paths.
 */
package contract;

import com.connection.fix.FixUtils;

import app.contracts.ContractDescriptor;

import messages.FieldData;
import messages.FieldDataFactory;
import messages.FixMessage;

import app.tagging.FieldTags;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import utils.DelimitedVector;
import utils.Logger2;
import utils.TextUtils;

public class TypeGroupSection {
    /**
     * The type code tag is passed to splitGroups when separating the repeating groups.
     */
    public static final int[] HIDDEN_KEY_IDS = new int[]{FieldTags.TYPE_CODE.tagId()};

    public final DelimitedVector groups;
    public final String description;
    public final String symbol;
    public final String exchange;
    public final String currency;
    public final ParsedValues valuesGroup;
    public final ParsedValues defaultGroup;
    public final ParsedValues typeGroup;

    public TypeGroupSection(FixMessage m) {
        groups = new DelimitedVector();

        FieldData data = m.getFields();
        symbol = FieldTags.SECTION_SYMBOL.extract(data);
        exchange = FieldTags.SECTION_EXCHANGE.extract(data);
        currency = FieldTags.SECTION_CURRENCY.extract(data);
        // These stay null when the tag is unset, since parseStringValues returns null for null
        // input.
        valuesGroup = parseStringValues(FieldTags.VALUES_GROUP.extract(data));
        typeGroup = parseStringValues(FieldTags.TYPE_GROUP.extract(data));
        defaultGroup = parseStringValues(FieldTags.DEFAULT_GROUP.extract(data));

        description = FieldTags.DESCRIPTION.extract(data);

        DelimitedVector values = FieldDataFactory.splitGroups(HIDDEN_KEY_IDS, m.getGroupData());
        for (int i = 0, size = values.size(); i < size; i++) {
            FieldData fd = (FieldData) values.get(i);
            // Each separated group's fields become one ContractDescriptor, kept in arrival order.
            groups.add(new ContractDescriptor(fd));
        }
    }

    /**
     * Splits on the list delimiter. Each item is "id" or "id;true", and the marker names the
     * default. Example: "A", then "B;true" gives values [A, B] with default B. A second marked
     * item is logged and ignored as a default, but its id is still listed. A modifier other than
     * "true" is logged, and its id is kept as a plain value.
     */
    public static ParsedValues parseStringValues(String str) {
        if (StringUtils.isNull(str)) {
            return null;
        }

        String defaultValue = null;
        List<String> values = new ArrayList<>(2);
        for (String groupStr : (List<String>) TextUtils.splitToList(str, FixUtils.LIST_DELIMITER)) {
            List<String> parsed = TextUtils.splitToList(groupStr, ";");
            if (!Logger2.isEmpty(parsed)) {
                String id = parsed.get(0);
                values.add(id);

                if (parsed.size() > 1) {
                    if (defaultValue != null) {
                        Logger2.err(String.format("TypeGroupSection.parseStringValues: more than one default values in '%s'", str));
                        continue;
                    }
                    if (Logger2.sameText(parsed.get(1), "true")) {
                        defaultValue = id;
                    } else {
                        Logger2.err(String.format("TypeGroupSection.parseStringValues: default value modifier '%s' is unexpected in '%s'", parsed.get(1), str));
                    }
                }
            }
        }

        return new ParsedValues(values, defaultValue);
    }

    public DelimitedVector getGroups() {
        return groups;
    }

    public ParsedValues getValuesGroup() {
        return valuesGroup;
    }

    /**
     * Callers check size first, as requestMassContracts does with size() == 1.
     */
    public ContractDescriptor getFirst() {
        return (ContractDescriptor) groups.get(0);
    }

    public String getDescription() {
        return description;
    }

    public int size() {
        return groups.size();
    }

    /**
     * Holds a list of ids and an optional default id, which is null when none was marked.
     */
    public static class ParsedValues {
        public final List values;
        public final Object defaultValue;

        public ParsedValues(List values) {
            this(values, null);
        }

        public ParsedValues(List values, Object defaultValue) {
            // Copies into a new list, so later changes to the argument are not seen. A null list
            // makes addAll throw NullPointerException.
            this.values = new ArrayList();
            this.values.addAll(values);
            this.defaultValue = defaultValue;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public List getValues() {
            return values;
        }
    }

    public ParsedValues getDefaultGroup() {
        return defaultGroup;
    }

    public ParsedValues getTypeGroup() {
        return typeGroup;
    }
}
