package app.tagging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.BaseRequest;
import messages.FixField;

/**
 * The field tags of the messages that the app exchanges with its backend. A message is a run of
 * fields "tag=value", each ended by {@link #FIELD_END}. Each tag knows the kind of its value: it
 * parses a field into a {@link ValueFieldNode}, builds fields from values and reads its value out
 * of any holder of fields (a raw message text, a field list, a field map by tag, a request).
 * Tags that are absent read as null.
 */
public final class FieldTags {

    /** Ends each field of a message. */
    public static final char FIELD_END = '\u0001';
    /** Separates the tag number from the value in a field. */
    public static final char TAG_SEPARATOR = '=';

    /** Group of the fields that belong to a sub-position of a position. */
    public static final int SUB_POSITION_GROUP = 16;

    private static final Map<Integer, FieldTagType> BY_TAG = new HashMap<Integer, FieldTagType>();

    /** Writes a request as the text that goes on the wire: the key of the request. */
    public static final Serializer serializer = new Serializer();
    /** Gives requests their ids. */
    public static final Companion companion = new Companion();

    private FieldTags() {
    }

    /** How the text of a field turns into its value. */
    public enum ValueKind {
        TEXT, INT, LONG, DOUBLE, BOOL, CHAR,
        /** A whole number where the text is one, the text itself otherwise. */
        NUMBER_OR_TEXT;

        Object parse(String text) {
            if (text == null) {
                return null;
            }
            try {
                switch (this) {
                    case INT:
                        return text.length() == 0 ? null : Integer.valueOf(text.trim());
                    case LONG:
                        return text.length() == 0 ? null : Long.valueOf(text.trim());
                    case DOUBLE:
                        return text.length() == 0 ? null : Double.valueOf(text.trim());
                    case BOOL:
                        return text.length() == 0 ? null : Boolean.valueOf(ContractParser.parseBoolean(text));
                    case CHAR:
                        return text.length() == 0 ? null : Character.valueOf(text.charAt(0));
                    case NUMBER_OR_TEXT:
                        try {
                            return Integer.valueOf(text.trim());
                        } catch (NumberFormatException e) {
                            return text;
                        }
                    default:
                        return text;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /** One tag: its number, its name, the group that it belongs to and the kind of its value. */
    public static class FieldTagType<T> {
        private final String m_name;
        private final int m_tag;
        private final int m_groupId;
        private final ValueKind m_kind;

        public FieldTagType(String name, int tag, int groupId, ValueKind kind) {
            m_name = name;
            m_tag = tag;
            m_groupId = groupId;
            m_kind = kind;
        }

        // ---------- identity

        public int getTag() {
            return m_tag;
        }

        public int getId() {
            return m_tag;
        }

        public int id() {
            return m_tag;
        }

        public int tagId() {
            return m_tag;
        }

        public int tag() {
            return m_tag;
        }

        public int key() {
            return m_tag;
        }

        public int getCode() {
            return m_tag;
        }

        public int getFixId() {
            return m_tag;
        }

        /** The tag number, as the key of the tag in collections of tags. */
        public Integer getValue() {
            return Integer.valueOf(m_tag);
        }

        public String getName() {
            return m_name;
        }

        public int getGroupId() {
            return m_groupId;
        }

        /** The group of a tag is its status among the columns that show it. */
        public int getStatus() {
            return m_groupId;
        }

        public ValueKind getKind() {
            return m_kind;
        }

        @Override
        public String toString() {
            return m_name + "(" + m_tag + ")";
        }

        // ---------- values

        /** The value of a field text of this tag, in the kind of this tag. */
        public Object toTyped(String text) {
            return m_kind.parse(text);
        }

        /** The text of a value of this tag: booleans as 1/0, whole doubles without a fraction. */
        public String format(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Boolean) {
                return ContractParser.formatBool((Boolean) value);
            }
            if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                    return Long.toString((long) d);
                }
                return Double.toString(d);
            }
            return value.toString();
        }

        // ---------- reading from a holder of fields

        /** Every value text of this tag in the source, in message order. */
        public List<String> texts(Object source) {
            List<String> result = new ArrayList<String>();
            collect(source, result);
            return result;
        }

        private void collect(Object source, List<String> result) {
            if (source == null) {
                return;
            }
            if (source instanceof ContractParser) {
                ContractParser field = (ContractParser) source;
                if (field.getTag() != null && field.getTag().getTag() == m_tag) {
                    result.add(field.getText());
                }
            } else if (source instanceof FixField) {
                FixField field = (FixField) source;
                if (field.getTag() == m_tag) {
                    result.add(field.getValue());
                }
            } else if (source instanceof CharSequence) {
                collectFromText(source.toString(), result);
            } else if (source instanceof Map) {
                Object value = ((Map) source).get(Integer.valueOf(m_tag));
                if (value instanceof Iterable) {
                    for (Object item : (Iterable) value) {
                        result.add(item == null ? null : textOf(item));
                    }
                } else if (value != null) {
                    result.add(textOf(value));
                }
            } else if (source instanceof Iterable) {
                for (Object item : (Iterable) source) {
                    collect(item, result);
                }
            } else if (source instanceof Object[]) {
                for (Object item : (Object[]) source) {
                    collect(item, result);
                }
            } else if (source instanceof BaseRequest) {
                collect(((BaseRequest) source).getFields(), result);
            }
        }

        private static String textOf(Object value) {
            if (value instanceof ContractParser) {
                return ((ContractParser) value).getText();
            }
            if (value instanceof FixField) {
                return ((FixField) value).getValue();
            }
            return value.toString();
        }

        private void collectFromText(String text, List<String> result) {
            String prefix = Integer.toString(m_tag) + TAG_SEPARATOR;
            int start = 0;
            int length = text.length();
            while (start < length) {
                int end = text.indexOf(FIELD_END, start);
                if (end < 0) {
                    end = length;
                }
                if (text.startsWith(prefix, start)) {
                    result.add(text.substring(start + prefix.length(), end));
                }
                start = end + 1;
            }
        }

        /** The first value text of this tag in the source, null where it has none. */
        public String getString(Object source) {
            List<String> texts = texts(source);
            return texts.isEmpty() ? null : texts.get(0);
        }

        public String readString(Object source) {
            return getString(source);
        }

        public String getText(Object source) {
            return getString(source);
        }

        public String read(Object source) {
            return getString(source);
        }

        public String readFrom(Object source) {
            return getString(source);
        }

        public String extract(Object source) {
            return getString(source);
        }

        public String extractValue(Object source) {
            return getString(source);
        }

        public String findValue(Object source) {
            return getString(source);
        }

        public String stringValue(Object source) {
            return getString(source);
        }

        public String decode(Object source) {
            return getString(source);
        }

        /** The value text at the given position among the values of this tag, null past the last one. */
        public String getAt(Object source, int index) {
            List<String> texts = texts(source);
            return index >= 0 && index < texts.size() ? texts.get(index) : null;
        }

        public String read(Object source, int index) {
            return getAt(source, index);
        }

        /** The first value of this tag in the source, in the kind of this tag. */
        @SuppressWarnings("unchecked")
        public T get(Object source) {
            return (T) toTyped(getString(source));
        }

        public T getValue(Object source) {
            return get(source);
        }

        public T getTyped(Object source) {
            return get(source);
        }

        public T readValue(Object source) {
            return get(source);
        }

        public T getSafe(Object source) {
            return get(source);
        }

        /** The first value of this tag, in the kind of this tag, as the type that the caller takes. */
        @SuppressWarnings("unchecked")
        public <V> V find(Object source) {
            return (V) toTyped(getString(source));
        }

        public T getFrom(Object source) {
            return get(source);
        }

        public T lookup(Object source) {
            return get(source);
        }

        public T tagFor(Object source) {
            return get(source);
        }

        public boolean isPresent(Object source) {
            return !texts(source).isEmpty();
        }

        public boolean isSet(Object source) {
            return isPresent(source);
        }

        public boolean isTrue(Object source) {
            String text = getString(source);
            return text != null && ContractParser.parseBoolean(text);
        }

        public Boolean getBoolean(Object source) {
            String text = getString(source);
            return text == null || text.length() == 0 ? null : Boolean.valueOf(ContractParser.parseBoolean(text));
        }

        public Boolean readBoolean(Object source) {
            return getBoolean(source);
        }

        public Long getLong(Object source) {
            return (Long) ValueKind.LONG.parse(getString(source));
        }

        public Long readLong(Object source) {
            return getLong(source);
        }

        public Integer readInteger(Object source) {
            return (Integer) ValueKind.INT.parse(getString(source));
        }

        /** The value as an int, 0 where it is absent. */
        public int getInt(Object source) {
            Integer value = readInteger(source);
            return value == null ? 0 : value.intValue();
        }

        /** The value as an int, Integer.MAX_VALUE where it is absent. */
        public int readInt(Object source) {
            Integer value = readInteger(source);
            return value == null ? Integer.MAX_VALUE : value.intValue();
        }

        // ---------- building fields

        /** The field of this tag that a received text makes. */
        public ValueFieldNode parse(String text) {
            return new ValueFieldNode(this, text, toTyped(text));
        }

        public ContractParser findSession(String text) {
            return parse(text);
        }

        /** A field of this tag holding the given value; a null value makes a field with no text. */
        public ValueFieldNode create(Object value) {
            String text = format(value);
            return new ValueFieldNode(this, text, value instanceof String ? toTyped((String) value) : value);
        }

        public ValueFieldNode createFrom(Object value) {
            return create(value);
        }

        public ValueFieldNode of(Object value) {
            return create(value);
        }

        public ValueFieldNode withValue(Object value) {
            return create(value);
        }

        public ValueFieldNode ofValue(Object value) {
            return create(value);
        }

        public ValueFieldNode ofDouble(Object value) {
            return create(value);
        }

        public ValueFieldNode ofNumber(Object value) {
            return create(value);
        }

        public ValueFieldNode fromString(Object value) {
            return create(value);
        }

        public ValueFieldNode fromLong(Object value) {
            return create(value);
        }

        public ValueFieldNode createRaw(Object value) {
            return create(value);
        }

        public ValueFieldNode toField(Object value) {
            return create(value);
        }

        public ValueFieldNode toValue(Object value) {
            return create(value);
        }

        public ValueFieldNode toValueField(Object value) {
            return create(value);
        }

        public ValueFieldNode build(Object value) {
            return create(value);
        }

        public ValueFieldNode createValue(Object value) {
            return create(value);
        }

        public ValueFieldNode createField(Object value) {
            return create(value);
        }

        public ValueFieldNode createFilter(Object value) {
            return create(value);
        }

        public ValueFieldNode stringToken(Object value) {
            return create(value);
        }

        public ValueFieldNode numberToken(Object value) {
            return create(value);
        }

        public ValueFieldNode decimalToken(Object value) {
            return create(value);
        }

        public ValueFieldNode withChar(char value) {
            return create(Character.valueOf(value));
        }

        /** A time field: the milliseconds of the time. */
        public ValueFieldNode formatValue(long millis) {
            return create(Long.valueOf(millis));
        }

        public ValueFieldNode formatFlag(boolean flag) {
            return create(Boolean.valueOf(flag));
        }

        /** A field of the bytes, each byte one character of the text. */
        public ValueFieldNode fromBytes(byte[] bytes) {
            StringBuilder text = new StringBuilder();
            for (byte b : bytes) {
                text.append((char) ('0' + b));
            }
            return create(text.toString());
        }

        /** The field of the value, or null where there is no value to send. */
        public ValueFieldNode createOptional(Object value) {
            return value == null ? null : create(value);
        }

        // ---------- writing fields into a message text

        /** Writes "tag=value" and the field end; a null value writes nothing. */
        public void append(StringBuffer buffer, Object value) {
            String text = format(value);
            if (text != null) {
                buffer.append(m_tag).append(TAG_SEPARATOR).append(text).append(FIELD_END);
            }
        }

        public void appendText(StringBuffer buffer, Object value) {
            append(buffer, value);
        }

        public void appendNumber(StringBuffer buffer, Object value) {
            append(buffer, value);
        }

        public void appendInt(StringBuffer buffer, int value) {
            append(buffer, Integer.valueOf(value));
        }

        public void appendTo(StringBuffer buffer, Object value) {
            append(buffer, value);
        }

        public void write(StringBuffer buffer, Object value) {
            append(buffer, value);
        }
    }

    public static class StringField extends FieldTagType<String> {
        public StringField(String name, int tag, int groupId) {
            super(name, tag, groupId, ValueKind.TEXT);
        }
    }

    public static class IntField extends FieldTagType<Integer> {
        public IntField(String name, int tag, int groupId) {
            super(name, tag, groupId, ValueKind.INT);
        }
    }

    public static class LongField extends FieldTagType<Long> {
        public LongField(String name, int tag, int groupId) {
            super(name, tag, groupId, ValueKind.LONG);
        }
    }

    public static class DoubleField extends FieldTagType<Double> {
        public DoubleField(String name, int tag, int groupId) {
            super(name, tag, groupId, ValueKind.DOUBLE);
        }
    }

    public static class BoolField extends FieldTagType<Boolean> {
        public BoolField(String name, int tag, int groupId) {
            super(name, tag, groupId, ValueKind.BOOL);
        }
    }

    public static class CharField extends FieldTagType<Character> {
        public CharField(String name, int tag, int groupId) {
            super(name, tag, groupId, ValueKind.CHAR);
        }
    }

    /**
     * Maps the tags of sub-position fields onto the position tags that they stand for. Reading
     * it with a tag gives the tag to parse the field as, or null where the tag stands for itself.
     */
    public static class TagMapping extends FieldTagType<FieldTagType> {
        private final Map<FieldTagType, FieldTagType> m_mapping = new HashMap<FieldTagType, FieldTagType>();

        public TagMapping(String name, int tag) {
            super(name, tag, 0, ValueKind.TEXT);
        }

        public void map(FieldTagType from, FieldTagType to) {
            m_mapping.put(from, to);
        }

        @Override
        public FieldTagType get(Object source) {
            if (source instanceof FieldTagType) {
                return m_mapping.get(source);
            }
            return super.get(source);
        }
    }

    public static final class Serializer {
        /** The key of the request as sent: its request id (given now unless it has one), what sendFyi ends. */
        public String serialize(BaseRequest request) {
            request.initialize();
            return String.valueOf(request.getRequestId());
        }
    }

    public static final class Companion {
        /** Gives the request the next request id, and returns the id as text. */
        public String generateId(BaseRequest request) {
            long id = BaseRequest.nextRequestId.getAndIncrement();
            request.setRequestId(id);
            return Long.toString(id);
        }
    }

    private static <F extends FieldTagType> F register(F type) {
        BY_TAG.put(Integer.valueOf(type.getTag()), type);
        return type;
    }

    // ---------- look-up by tag number

    public static FieldTagType byTag(int tag) {
        return BY_TAG.get(Integer.valueOf(tag));
    }

    public static FieldTagType forTag(int tag) {
        return byTag(tag);
    }

    public static FieldTagType getByFixId(int tag) {
        return byTag(tag);
    }

    public static FieldTagType findByFixId(int tag) {
        return byTag(tag);
    }

    public static FieldTagType getTagType(int tag) {
        return byTag(tag);
    }

    /** The tag of that number where its values are texts, else null. */
    public static StringField getStringField(int tag) {
        FieldTagType type = byTag(tag);
        return type instanceof StringField ? (StringField) type : null;
    }

    // ---------- the tags
    public static final StringField ACCOUNT = register(new StringField("ACCOUNT", 1, 0));
    public static final StringField ACCOUNTS = register(new StringField("ACCOUNTS", 2, 0));
    public static final StringField ACCOUNT_ALIAS = register(new StringField("ACCOUNT_ALIAS", 3, 0));
    public static final StringField ACCOUNT_CODE = register(new StringField("ACCOUNT_CODE", 4, 0));
    public static final StringField ACCOUNT_DETAILS = register(new StringField("ACCOUNT_DETAILS", 5, 0));
    public static final StringField ACCOUNT_FILTER = register(new StringField("ACCOUNT_FILTER", 6, 0));
    public static final StringField ACCOUNT_ID = register(new StringField("ACCOUNT_ID", 7, 0));
    public static final StringField ACCOUNT_TYPE = register(new StringField("ACCOUNT_TYPE", 8, 0));
    public static final StringField ACTION = register(new StringField("ACTION", 9, 0));
    public static final BoolField ACTIVE = register(new BoolField("ACTIVE", 10, 0));
    public static final StringField ACTIVE_ORDER = register(new StringField("ACTIVE_ORDER", 11, 0));
    public static final BoolField ADVANCED_ENABLED = register(new BoolField("ADVANCED_ENABLED", 12, 0));
    public static final LongField ALERT_ID = register(new LongField("ALERT_ID", 13, 0));
    public static final StringField ALERT_SETTINGS = register(new StringField("ALERT_SETTINGS", 14, 0));
    public static final StringField ALGO_ATTRIBUTES = register(new StringField("ALGO_ATTRIBUTES", 15, 0));
    public static final StringField ALGO_CONFIG_JSON = register(new StringField("ALGO_CONFIG_JSON", 16, 0));
    public static final StringField ALGO_NAME = register(new StringField("ALGO_NAME", 17, 0));
    public static final StringField ALGO_STRATEGY = register(new StringField("ALGO_STRATEGY", 18, 0));
    public static final StringField ALGO_STRATEGY_PARAMS = register(new StringField("ALGO_STRATEGY_PARAMS", 19, 0));
    public static final StringField ALIAS = register(new StringField("ALIAS", 20, 0));
    public static final StringField ALLOCATION_ID = register(new StringField("ALLOCATION_ID", 21, 0));
    public static final CharField ALLOCATION_METHOD = register(new CharField("ALLOCATION_METHOD", 22, 0));
    public static final StringField ALLOCATION_PCT_CHANGE = register(new StringField("ALLOCATION_PCT_CHANGE", 23, 0));
    public static final DoubleField ALLOCATION_PERCENTAGE = register(new DoubleField("ALLOCATION_PERCENTAGE", 24, 0));
    public static final StringField ALLOWED_FEATURES = register(new StringField("ALLOWED_FEATURES", 25, 0));
    public static final StringField SERVER_PREFERENCE = register(new StringField("SERVER_PREFERENCE", 640, 0));
    public static final StringField EXEC_ID = register(new StringField("EXEC_ID", 641, 0));
    public static final StringField EXEC_SECONDARY_ID = register(new StringField("EXEC_SECONDARY_ID", 642, 0));
    public static final BoolField ALERT_ELIGIBLE = register(new BoolField("ALERT_ELIGIBLE", 643, 0));
    public static final StringField TOKEN_HASHES = register(new StringField("TOKEN_HASHES", 644, 0));
    public static final StringField TOKEN_TYPE = register(new StringField("TOKEN_TYPE", 645, 0));
    public static final StringField ACCOUNT_OVERRIDE = register(new StringField("ACCOUNT_OVERRIDE", 646, 0));
    public static final StringField SERVER_ADDRESS = register(new StringField("SERVER_ADDRESS", 647, 0));
    public static final LongField LOGIN_TIMESTAMP = register(new LongField("LOGIN_TIMESTAMP", 648, 0));
    public static final StringField DEVICE_TAG = register(new StringField("DEVICE_TAG", 649, 0));
    public static final BoolField FORCE_RECONNECT = register(new BoolField("FORCE_RECONNECT", 650, 0));
    public static final StringField CLIENT_TOKEN = register(new StringField("CLIENT_TOKEN", 651, 0));
    public static final StringField USER_TOKEN = register(new StringField("USER_TOKEN", 653, 0));
    public static final StringField SERVER_LABEL = register(new StringField("SERVER_LABEL", 654, 0));
    public static final StringField PENDING_ACCOUNT_ID = register(new StringField("PENDING_ACCOUNT_ID", 655, 0));
    public static final StringField SESSION_NOTE = register(new StringField("SESSION_NOTE", 656, 0));
    public static final StringField PENDING_ROUTE = register(new StringField("PENDING_ROUTE", 657, 0));
    public static final StringField LOG_UPLOAD_KEY = register(new StringField("LOG_UPLOAD_KEY", 658, 0));
    public static final StringField RESTRICTIONS = register(new StringField("RESTRICTIONS", 659, 0));
    public static final BoolField ALLOWED_FLAG = register(new BoolField("ALLOWED_FLAG", 26, 0));
    public static final BoolField ALLOWS_BRACKETS = register(new BoolField("ALLOWS_BRACKETS", 27, 0));
    public static final BoolField ALLOW_DUPLICATE_OPPOSITE = register(new BoolField("ALLOW_DUPLICATE_OPPOSITE", 28, 0));
    public static final IntField APPROXIMATION_MULTIPLIER = register(new IntField("APPROXIMATION_MULTIPLIER", 29, 0));
    public static final StringField ASK = register(new StringField("ASK", 30, 0));
    public static final StringField ASK_PRICE = register(new StringField("ASK_PRICE", 31, 0));
    public static final IntField ASK_SIZE = register(new IntField("ASK_SIZE", 32, 0));
    public static final StringField ASX_PRODUCT = register(new StringField("ASX_PRODUCT", 33, 0));
    public static final StringField ATTACHED_TYPE = register(new StringField("ATTACHED_TYPE", 34, 0));
    public static final StringField AUTH = register(new StringField("AUTH", 35, 0));
    public static final StringField AUTH_DATA = register(new StringField("AUTH_DATA", 36, 0));
    public static final StringField AUTH_MODE = register(new StringField("AUTH_MODE", 37, 0));
    public static final StringField AUX_FIELD = register(new StringField("AUX_FIELD", 38, 0));
    public static final StringField AVAIL_CHART_PERIODS = register(new StringField("AVAIL_CHART_PERIODS", 39, 0));
    public static final StringField AVERAGE_COST = register(new StringField("AVERAGE_COST", 40, 0));
    public static final StringField AVG_PRICE = register(new StringField("AVG_PRICE", 41, 0));
    public static final StringField B = register(new StringField("B", 42, 0));
    public static final StringField BASE_CURRENCY = register(new StringField("BASE_CURRENCY", 43, 0));
    public static final StringField BG_COLOR = register(new StringField("BG_COLOR", 44, 0));
    public static final StringField BID = register(new StringField("BID", 45, 0));
    public static final StringField BID_PRICE = register(new StringField("BID_PRICE", 46, 0));
    public static final IntField BID_SIZE = register(new IntField("BID_SIZE", 47, 0));
    public static final StringField BOND_DATA = register(new StringField("BOND_DATA", 48, 0));
    public static final StringField BOND_FIELD1 = register(new StringField("BOND_FIELD1", 49, 0));
    public static final StringField BOND_FIELD10 = register(new StringField("BOND_FIELD10", 50, 0));
    public static final StringField BOND_FIELD11 = register(new StringField("BOND_FIELD11", 51, 0));
    public static final IntField BOND_FIELD12 = register(new IntField("BOND_FIELD12", 52, 0));
    public static final StringField BOND_FIELD13 = register(new StringField("BOND_FIELD13", 53, 0));
    public static final StringField BOND_FIELD14 = register(new StringField("BOND_FIELD14", 54, 0));
    public static final StringField BOND_FIELD2 = register(new StringField("BOND_FIELD2", 55, 0));
    public static final StringField BOND_FIELD20 = register(new StringField("BOND_FIELD20", 56, 0));
    public static final StringField BOND_FIELD21 = register(new StringField("BOND_FIELD21", 57, 0));
    public static final StringField BOND_FIELD22 = register(new StringField("BOND_FIELD22", 58, 0));
    public static final StringField BOND_FIELD23 = register(new StringField("BOND_FIELD23", 59, 0));
    public static final StringField BOND_FIELD3 = register(new StringField("BOND_FIELD3", 60, 0));
    public static final StringField BOND_FIELD4 = register(new StringField("BOND_FIELD4", 61, 0));
    public static final StringField BOND_FIELD5 = register(new StringField("BOND_FIELD5", 62, 0));
    public static final StringField BOND_FIELD6 = register(new StringField("BOND_FIELD6", 63, 0));
    public static final StringField BOND_FIELD7 = register(new StringField("BOND_FIELD7", 64, 0));
    public static final StringField BOND_FIELD8 = register(new StringField("BOND_FIELD8", 65, 0));
    public static final StringField BOND_FIELD9 = register(new StringField("BOND_FIELD9", 66, 0));
    public static final BoolField BOND_FLAG1 = register(new BoolField("BOND_FLAG1", 67, 0));
    public static final BoolField BOND_FLAG2 = register(new BoolField("BOND_FLAG2", 68, 0));
    public static final BoolField BOND_FLAG3 = register(new BoolField("BOND_FLAG3", 69, 0));
    public static final BoolField BOND_FLAG4 = register(new BoolField("BOND_FLAG4", 70, 0));
    public static final BoolField BOND_FLAG5 = register(new BoolField("BOND_FLAG5", 71, 0));
    public static final BoolField BOND_FLAG6 = register(new BoolField("BOND_FLAG6", 72, 0));
    public static final StringField BOND_TAGS = register(new StringField("BOND_TAGS", 73, 0));
    public static final StringField BROKER_NAME = register(new StringField("BROKER_NAME", 74, 0));
    public static final StringField BUSINESS_NAME = register(new StringField("BUSINESS_NAME", 75, 0));
    public static final StringField C0 = register(new StringField("C0", 76, 0));
    public static final BoolField CANNOT_CANCEL = register(new BoolField("CANNOT_CANCEL", 77, 0));
    public static final StringField CAPABILITIES = register(new StringField("CAPABILITIES", 78, 0));
    public static final DoubleField CASH_QUANTITY = register(new DoubleField("CASH_QUANTITY", 79, 0));
    public static final StringField CASH_QUANTITY_VALUE = register(new StringField("CASH_QUANTITY_VALUE", 80, 0));
    public static final StringField CATEGORY = register(new StringField("CATEGORY", 81, 0));
    public static final StringField CFD_SYMBOL = register(new StringField("CFD_SYMBOL", 82, 0));
    public static final StringField CHANGE = register(new StringField("CHANGE", 83, 0));
    public static final StringField CHANGE_PERCENT = register(new StringField("CHANGE_PERCENT", 84, 0));
    public static final CharField CHAR_CODE = register(new CharField("CHAR_CODE", 85, 0));
    public static final StringField CHILDREN_ORDER_IDS = register(new StringField("CHILDREN_ORDER_IDS", 86, 0));
    public static final StringField CHILD_ORDERS = register(new StringField("CHILD_ORDERS", 87, 0));
    public static final StringField CLARIFICATION_ORIGIN = register(new StringField("CLARIFICATION_ORIGIN", 88, 0));
    public static final StringField CLARIFICATION_RESULT = register(new StringField("CLARIFICATION_RESULT", 89, 0));
    public static final StringField CLARIFICATION_SYMBOL = register(new StringField("CLARIFICATION_SYMBOL", 90, 0));
    public static final StringField CLARIFICATION_TIMESTAMP = register(new StringField("CLARIFICATION_TIMESTAMP", 91, 0));
    public static final StringField CLIENT_FEATURE = register(new StringField("CLIENT_FEATURE", 92, 0));
    public static final StringField CLIENT_ID = register(new StringField("CLIENT_ID", 93, 0));
    public static final StringField CLIENT_VERSION = register(new StringField("CLIENT_VERSION", 94, 0));
    public static final BoolField CLOSE_ONLY = register(new BoolField("CLOSE_ONLY", 95, 0));
    public static final StringField CODE_NUMERIC = register(new StringField("CODE_NUMERIC", 96, 0));
    public static final StringField CODE_TYPE = register(new StringField("CODE_TYPE", 97, 0));
    public static final StringField COMBO_LEGS = register(new StringField("COMBO_LEGS", 98, 0));
    public static final StringField COMPANY = register(new StringField("COMPANY", 99, 0));
    public static final StringField COMPANY_NAME = register(new StringField("COMPANY_NAME", 100, 0));
    public static final StringField COMPETING_DECISION = register(new StringField("COMPETING_DECISION", 101, 0));
    public static final IntField COMPETING_STATE = register(new IntField("COMPETING_STATE", 102, 0));
    public static final StringField CONFIG_VERSION = register(new StringField("CONFIG_VERSION", 103, 0));
    public static final StringField CONFIRMATION_REQUIRED = register(new StringField("CONFIRMATION_REQUIRED", 104, 0));
    public static final StringField CONID = register(new StringField("CONID", 105, 0));
    public static final StringField CONIDEX = register(new StringField("CONIDEX", 106, 0));
    public static final StringField CONIDEX_OLD = register(new StringField("CONIDEX_OLD", 107, 0));
    public static final StringField CONID_EXCHANGE = register(new StringField("CONID_EXCHANGE", 108, 0));
    public static final StringField CONTENT = register(new StringField("CONTENT", 109, 0));
    public static final StringField CONTRACT_CODE = register(new StringField("CONTRACT_CODE", 110, 0));
    public static final StringField CONTRACT_DESCRIPTION = register(new StringField("CONTRACT_DESCRIPTION", 111, 0));
    public static final LongField CONTRACT_ID = register(new LongField("CONTRACT_ID", 112, 0));
    public static final StringField CONTRACT_MONTH = register(new StringField("CONTRACT_MONTH", 113, 0));
    public static final StringField CONTRACT_SORT_KEY = register(new StringField("CONTRACT_SORT_KEY", 114, 0));
    public static final StringField CONVERSION_ORDER = register(new StringField("CONVERSION_ORDER", 115, 0));
    public static final StringField COSTS_STATS = register(new StringField("COSTS_STATS", 116, 0));
    public static final StringField COST_BASIS = register(new StringField("COST_BASIS", 117, 0));
    public static final StringField COST_REPORT = register(new StringField("COST_REPORT", 118, 0));
    public static final StringField COUNTER_NAME = register(new StringField("COUNTER_NAME", 119, 0));
    public static final StringField COUNTER_VALUE = register(new StringField("COUNTER_VALUE", 120, 0));
    public static final StringField COUNTRY = register(new StringField("COUNTRY", 121, 0));
    public static final StringField COUPON = register(new StringField("COUPON", 122, 0));
    public static final StringField CRYPTO_NAME = register(new StringField("CRYPTO_NAME", 123, 0));
    public static final DoubleField CUM_FILL = register(new DoubleField("CUM_FILL", 124, 0));
    public static final StringField CURRENCY = register(new StringField("CURRENCY", 125, 0));
    public static final StringField CURRENCY_OVERRIDE = register(new StringField("CURRENCY_OVERRIDE", 126, 0));
    public static final StringField CURRENCY_TAG = register(new StringField("CURRENCY_TAG", 127, 0));
    public static final StringField CUSIP = register(new StringField("CUSIP", 128, 0));
    public static final BoolField CUSTOM_FLAG = register(new BoolField("CUSTOM_FLAG", 129, 0));
    public static final StringField CUSTOM_TAG = register(new StringField("CUSTOM_TAG", 130, 0));
    public static final StringField DAILY_PNL = register(new StringField("DAILY_PNL", 131, 0));
    public static final StringField DATA = register(new StringField("DATA", 132, 0));
    public static final StringField DAY = register(new StringField("DAY", 133, 0));
    public static final IntField DECIMALS = register(new IntField("DECIMALS", 134, 0));
    public static final StringField DECISION_MAKER = register(new StringField("DECISION_MAKER", 135, 0));
    public static final StringField DEFAULT_GROUP = register(new StringField("DEFAULT_GROUP", 136, 0));
    public static final DoubleField DELTA = register(new DoubleField("DELTA", 137, 0));
    public static final LongField DERIVED_KEY = register(new LongField("DERIVED_KEY", 138, 0));
    public static final StringField DESCRIPTION = register(new StringField("DESCRIPTION", 139, 0));
    public static final StringField DESCRIPTION1 = register(new StringField("DESCRIPTION1", 140, 0));
    public static final StringField DESCRIPTION2 = register(new StringField("DESCRIPTION2", 141, 0));
    public static final StringField DESCRIPTION4 = register(new StringField("DESCRIPTION4", 142, 0));
    public static final StringField DESCRIPTION_1 = register(new StringField("DESCRIPTION_1", 143, 0));
    public static final BoolField DETAILS_EXPIRING = register(new BoolField("DETAILS_EXPIRING", 144, 0));
    public static final StringField DETAILS_LOT_SIZE = register(new StringField("DETAILS_LOT_SIZE", 145, 0));
    public static final StringField DETAILS_PRIMARY = register(new StringField("DETAILS_PRIMARY", 146, 0));
    public static final StringField DETAILS_SECTOR = register(new StringField("DETAILS_SECTOR", 147, 0));
    public static final StringField DETAIL_VALUES = register(new StringField("DETAIL_VALUES", 148, 0));
    public static final StringField DEVICE_STATS = register(new StringField("DEVICE_STATS", 149, 0));
    public static final StringField DISPLAY_KEY = register(new StringField("DISPLAY_KEY", 150, 0));
    public static final StringField DISPLAY_LABEL = register(new StringField("DISPLAY_LABEL", 151, 0));
    public static final StringField DISPLAY_NAME = register(new StringField("DISPLAY_NAME", 152, 0));
    public static final StringField DISPLAY_NOTE = register(new StringField("DISPLAY_NOTE", 153, 0));
    public static final DoubleField DISPLAY_SIZE = register(new DoubleField("DISPLAY_SIZE", 154, 0));
    public static final StringField DISPLAY_TAG = register(new StringField("DISPLAY_TAG", 155, 0));
    public static final StringField DISPLAY_TYPE = register(new StringField("DISPLAY_TYPE", 156, 0));
    public static final StringField ECONOMIC_VALUE_RULE = register(new StringField("ECONOMIC_VALUE_RULE", 157, 0));
    public static final StringField EDITABLE_FIELDS = register(new StringField("EDITABLE_FIELDS", 158, 0));
    public static final StringField EMAIL = register(new StringField("EMAIL", 159, 0));
    public static final BoolField ENABLED = register(new BoolField("ENABLED", 160, 0));
    public static final StringField END_TIME = register(new StringField("END_TIME", 161, 0));
    public static final StringField ENTITLEMENTS = register(new StringField("ENTITLEMENTS", 162, 0));
    public static final StringField ERROR = register(new StringField("ERROR", 163, 0));
    public static final IntField ERROR_CODE = register(new IntField("ERROR_CODE", 164, 0));
    public static final StringField ERROR_DETAIL = register(new StringField("ERROR_DETAIL", 165, 0));
    public static final StringField ERROR_TEXT = register(new StringField("ERROR_TEXT", 166, 0));
    public static final StringField ERROR_TITLE = register(new StringField("ERROR_TITLE", 167, 0));
    public static final StringField EXCHANGE = register(new StringField("EXCHANGE", 168, 0));
    public static final StringField EXCHANGES = register(new StringField("EXCHANGES", 169, 0));
    public static final StringField EXCHANGE_CODE = register(new StringField("EXCHANGE_CODE", 170, 0));
    public static final StringField EXCHANGE_MESSAGE = register(new StringField("EXCHANGE_MESSAGE", 171, 0));
    public static final StringField EXCHANGE_NAME = register(new StringField("EXCHANGE_NAME", 172, 0));
    public static final StringField EXIT_STRATEGY_CHART_DESCRIPTION = register(new StringField("EXIT_STRATEGY_CHART_DESCRIPTION", 173, 0));
    public static final BoolField EXIT_STRATEGY_TOOL_AVAILABILITY = register(new BoolField("EXIT_STRATEGY_TOOL_AVAILABILITY", 174, 0));
    public static final BoolField EXPIRED = register(new BoolField("EXPIRED", 175, 0));
    public static final StringField EXPIRY = register(new StringField("EXPIRY", 176, 0));
    public static final StringField EXPIRY_DATE = register(new StringField("EXPIRY_DATE", 177, 0));
    public static final IntField EXPIRY_TYPE = register(new IntField("EXPIRY_TYPE", 178, 0));
    public static final IntField EXPIRY_TYPE_NEXT = register(new IntField("EXPIRY_TYPE_NEXT", 179, 0));
    public static final StringField EXTRA = register(new StringField("EXTRA", 180, 0));
    public static final StringField EXTRA_FIELD = register(new StringField("EXTRA_FIELD", 181, 0));
    public static final StringField EXTRA_PARAMS = register(new StringField("EXTRA_PARAMS", 182, 0));
    public static final StringField EXTRA_VALUES = register(new StringField("EXTRA_VALUES", 183, 0));
    public static final StringField EXT_DATA = register(new StringField("EXT_DATA", 184, 0));
    public static final StringField F = register(new StringField("F", 185, 0));
    public static final StringField FAILURE = register(new StringField("FAILURE", 186, 0));
    public static final StringField FARM_ID = register(new StringField("FARM_ID", 187, 0));
    public static final StringField FEATURES = register(new StringField("FEATURES", 188, 0));
    public static final StringField FEED = register(new StringField("FEED", 189, 0));
    public static final StringField FEED_NAME = register(new StringField("FEED_NAME", 190, 0));
    public static final StringField FG_COLOR = register(new StringField("FG_COLOR", 191, 0));
    public static final StringField FIELDS = register(new StringField("FIELDS", 192, 0));
    public static final StringField FILTERS = register(new StringField("FILTERS", 193, 0));
    public static final StringField FLAG = register(new StringField("FLAG", 194, 0));
    public static final LongField FLAGS = register(new LongField("FLAGS", 195, 0));
    public static final StringField FLAG_TWO = register(new StringField("FLAG_TWO", 196, 0));
    public static final StringField FORMAT = register(new StringField("FORMAT", 197, 0));
    public static final StringField FORMATTED_AUX_PRICE = register(new StringField("FORMATTED_AUX_PRICE", 198, 0));
    public static final StringField FORMATTED_LIMIT_PRICE = register(new StringField("FORMATTED_LIMIT_PRICE", 199, 0));
    public static final BoolField FRACTIONS_ALLOWED = register(new BoolField("FRACTIONS_ALLOWED", 200, 0));
    public static final BoolField FROZEN = register(new BoolField("FROZEN", 201, 0));
    public static final StringField FULL_RESPONSE = register(new StringField("FULL_RESPONSE", 202, 0));
    public static final StringField GROUP = register(new StringField("GROUP", 203, 0));
    public static final StringField GROUPS = register(new StringField("GROUPS", 204, 0));
    public static final StringField GROUP_NAME = register(new StringField("GROUP_NAME", 205, 0));
    public static final StringField HALTED_CONTRACT = register(new StringField("HALTED_CONTRACT", 206, 0));
    public static final BoolField HAS_MANUAL_ORDER_TIME_UI = register(new BoolField("HAS_MANUAL_ORDER_TIME_UI", 207, 0));
    public static final StringField HAS_MANUAL_TIME_UI = register(new StringField("HAS_MANUAL_TIME_UI", 208, 0));
    public static final StringField HAS_NOTICE = register(new StringField("HAS_NOTICE", 209, 0));
    public static final StringField HEADER_TEXT = register(new StringField("HEADER_TEXT", 210, 0));
    public static final IntField HEARTBEAT_INTERVAL = register(new IntField("HEARTBEAT_INTERVAL", 211, 0));
    public static final BoolField HIDDEN = register(new BoolField("HIDDEN", 212, 0));
    public static final StringField HIGH = register(new StringField("HIGH", 213, 0));
    public static final StringField HOUR = register(new StringField("HOUR", 214, 0));
    public static final StringField I = register(new StringField("I", 215, 0));
    public static final StringField ID = register(new StringField("ID", 216, 0));
    public static final StringField IMPACT_ISIN = register(new StringField("IMPACT_ISIN", 217, 0));
    public static final StringField INCLUDE_ALL = register(new StringField("INCLUDE_ALL", 218, 0));
    public static final StringField INCLUDE_INACTIVE = register(new StringField("INCLUDE_INACTIVE", 219, 0));
    public static final StringField INCREMENT_LABELS = register(new StringField("INCREMENT_LABELS", 220, 0));
    public static final StringField INCREMENT_VALUES = register(new StringField("INCREMENT_VALUES", 221, 0));
    public static final StringField INDUSTRY = register(new StringField("INDUSTRY", 222, 0));
    public static final StringField INIT_VALUE = register(new StringField("INIT_VALUE", 223, 0));
    public static final StringField ISIN = register(new StringField("ISIN", 224, 0));
    public static final StringField ISSUER = register(new StringField("ISSUER", 225, 0));
    public static final StringField ISSUERS = register(new StringField("ISSUERS", 226, 0));
    public static final BoolField IS_DEFAULT_ACCOUNT = register(new BoolField("IS_DEFAULT_ACCOUNT", 227, 0));
    public static final BoolField IS_EVENT_TRADING = register(new BoolField("IS_EVENT_TRADING", 228, 0));
    public static final StringField JSON_DATA = register(new StringField("JSON_DATA", 229, 0));
    public static final StringField JSON_PAYLOAD = register(new StringField("JSON_PAYLOAD", 230, 0));
    public static final StringField JSON_RESPONSE = register(new StringField("JSON_RESPONSE", 231, 0));
    public static final StringField KEY = register(new StringField("KEY", 232, 0));
    public static final StringField KEYS = register(new StringField("KEYS", 233, 0));
    public static final StringField KEY_FIELDS = register(new StringField("KEY_FIELDS", 234, 0));
    public static final IntField KIND = register(new IntField("KIND", 235, 0));
    public static final StringField LABEL = register(new StringField("LABEL", 236, 0));
    public static final StringField LABEL_FILTER = register(new StringField("LABEL_FILTER", 237, 0));
    public static final StringField LANGUAGE = register(new StringField("LANGUAGE", 238, 0));
    public static final StringField LAST_OPTION_TIME = register(new StringField("LAST_OPTION_TIME", 239, 0));
    public static final StringField LAST_PRICE = register(new StringField("LAST_PRICE", 240, 0));
    public static final StringField LAST_PRICE_ALT = register(new StringField("LAST_PRICE_ALT", 241, 0));
    public static final StringField LAST_TRADING_DAY = register(new StringField("LAST_TRADING_DAY", 242, 0));
    public static final StringField LEG_KEYS = register(new StringField("LEG_KEYS", 243, 0));
    public static final StringField LEG_LIST = register(new StringField("LEG_LIST", 244, 0));
    public static final DoubleField LIMIT_PRICE = register(new DoubleField("LIMIT_PRICE", 245, 0));
    public static final StringField LIMIT_PRICE_OFFSET = register(new StringField("LIMIT_PRICE_OFFSET", 246, 0));
    public static final StringField LINK = register(new StringField("LINK", 247, 0));
    public static final StringField LINKAGE_SPEC = register(new StringField("LINKAGE_SPEC", 248, 0));
    public static final StringField LINKS = register(new StringField("LINKS", 249, 0));
    public static final StringField LINK_FLAG = register(new StringField("LINK_FLAG", 250, 0));
    public static final StringField LISTING_EXCHANGE = register(new StringField("LISTING_EXCHANGE", 251, 0));
    public static final DoubleField LMT_PRICE_OFFSET = register(new DoubleField("LMT_PRICE_OFFSET", 252, 0));
    public static final StringField LOCAL_KEY = register(new StringField("LOCAL_KEY", 253, 0));
    public static final StringField LOCAL_ORDER_ID = register(new StringField("LOCAL_ORDER_ID", 254, 0));
    public static final StringField LOCAL_SYMBOL = register(new StringField("LOCAL_SYMBOL", 255, 0));
    public static final StringField LOCATION = register(new StringField("LOCATION", 256, 0));
    public static final StringField LOGIN_SUCCEEDED = register(new StringField("LOGIN_SUCCEEDED", 257, 0));
    public static final IntField LOGIN_TYPE = register(new IntField("LOGIN_TYPE", 258, 0));
    public static final StringField LOGIN_USERNAME = register(new StringField("LOGIN_USERNAME", 259, 0));
    public static final StringField LOW = register(new StringField("LOW", 260, 0));
    public static final StringField MAC_ADDRESS = register(new StringField("MAC_ADDRESS", 261, 0));
    public static final StringField MANUAL_ORDER_CANCEL_TIME = register(new StringField("MANUAL_ORDER_CANCEL_TIME", 262, 0));
    public static final LongField MANUAL_ORDER_TIME = register(new LongField("MANUAL_ORDER_TIME", 263, 0));
    public static final StringField MARKET_DATA = register(new StringField("MARKET_DATA", 264, 0));
    public static final StringField MARKET_DATA_AVAILABILITY = register(new StringField("MARKET_DATA_AVAILABILITY", 265, 0));
    public static final StringField MARKET_DATA_SPEC = register(new StringField("MARKET_DATA_SPEC", 266, 0));
    public static final StringField MARKET_FLAGS = register(new StringField("MARKET_FLAGS", 267, 0));
    public static final StringField MARKET_NAME = register(new StringField("MARKET_NAME", 268, 0));
    public static final StringField MARKET_PRICE = register(new StringField("MARKET_PRICE", 269, 0));
    public static final StringField MARKET_RULE = register(new StringField("MARKET_RULE", 270, 0));
    public static final StringField MARKET_STATUS = register(new StringField("MARKET_STATUS", 271, 0));
    public static final StringField MARKET_TAG = register(new StringField("MARKET_TAG", 272, 0));
    public static final StringField MARKET_VALUE = register(new StringField("MARKET_VALUE", 273, 0));
    public static final StringField MARK_PRICE = register(new StringField("MARK_PRICE", 274, 0));
    public static final StringField MASK = register(new StringField("MASK", 275, 0));
    public static final StringField MATURITY = register(new StringField("MATURITY", 276, 0));
    public static final StringField MAX_ROWS = register(new StringField("MAX_ROWS", 277, 0));
    public static final IntField MAX_SUBSCRIPTIONS = register(new IntField("MAX_SUBSCRIPTIONS", 278, 0));
    public static final IntField MAX_VALUE = register(new IntField("MAX_VALUE", 279, 0));
    public static final StringField MEMO = register(new StringField("MEMO", 280, 0));
    public static final StringField MESSAGE = register(new StringField("MESSAGE", 281, 0));
    public static final StringField MESSAGE_TEXT = register(new StringField("MESSAGE_TEXT", 282, 0));
    public static final StringField MFUND_BUY_LEG_CONIDEX = register(new StringField("MFUND_BUY_LEG_CONIDEX", 283, 0));
    public static final StringField MFUND_BUY_LEG_SYMBOL = register(new StringField("MFUND_BUY_LEG_SYMBOL", 284, 0));
    public static final DoubleField MIN_SIZE = register(new DoubleField("MIN_SIZE", 285, 0));
    public static final StringField MKT_DATA_FLAGS = register(new StringField("MKT_DATA_FLAGS", 286, 0));
    public static final StringField MKT_DATA_TYPE = register(new StringField("MKT_DATA_TYPE", 287, 0));
    public static final IntField MODE = register(new IntField("MODE", 288, 0));
    public static final StringField MODIFY_CHILDREN = register(new StringField("MODIFY_CHILDREN", 289, 0));
    public static final IntField MULTIPLIER = register(new IntField("MULTIPLIER", 290, 0));
    public static final StringField MUNI_COMPLIANCE = register(new StringField("MUNI_COMPLIANCE", 291, 0));
    public static final StringField MUNI_COMPLIANCE_STR = register(new StringField("MUNI_COMPLIANCE_STR", 292, 0));
    public static final StringField NAME = register(new StringField("NAME", 293, 0));
    public static final StringField NEEDS_ACK = register(new StringField("NEEDS_ACK", 294, 0));
    public static final StringField NEW_SERVICE_NAME = register(new StringField("NEW_SERVICE_NAME", 295, 0));
    public static final BoolField NOT_EDITABLE = register(new BoolField("NOT_EDITABLE", 296, 0));
    public static final StringField NS = register(new StringField("NS", 297, 0));
    public static final StringField NUMERIC_KEY = register(new StringField("NUMERIC_KEY", 298, 0));
    public static final StringField OCA_GROUP_ID = register(new StringField("OCA_GROUP_ID", 299, 0));
    public static final StringField OFFSET_AMOUNT = register(new StringField("OFFSET_AMOUNT", 300, 0));
    public static final DoubleField OFFSET_AMT = register(new DoubleField("OFFSET_AMT", 301, 0));
    public static final DoubleField OFFSET_PCT = register(new DoubleField("OFFSET_PCT", 302, 0));
    public static final StringField OFFSET_PERCENT = register(new StringField("OFFSET_PERCENT", 303, 0));
    public static final StringField OI_ORDER_ACTION = register(new StringField("OI_ORDER_ACTION", 304, 0));
    public static final CharField OPTION_ACCT = register(new CharField("OPTION_ACCT", 305, 0));
    public static final StringField OPTION_MODE = register(new StringField("OPTION_MODE", 306, 0));
    public static final StringField OPTION_SYMBOL = register(new StringField("OPTION_SYMBOL", 307, 0));
    public static final StringField OPT_ACCOUNTS = register(new StringField("OPT_ACCOUNTS", 308, 0));
    public static final StringField ORDER = register(new StringField("ORDER", 309, 0));
    public static final StringField ORDER_ACTION = register(new StringField("ORDER_ACTION", 310, 0));
    public static final BoolField ORDER_ACTIVE = register(new BoolField("ORDER_ACTIVE", 311, 0));
    public static final StringField ORDER_CURRENCY = register(new StringField("ORDER_CURRENCY", 312, 0));
    public static final StringField ORDER_DESCRIPTION = register(new StringField("ORDER_DESCRIPTION", 313, 0));
    public static final StringField ORDER_DESCRIPTION_WITH_CONTRACT = register(new StringField("ORDER_DESCRIPTION_WITH_CONTRACT", 314, 0));
    public static final StringField ORDER_DETAILS_SHORT = register(new StringField("ORDER_DETAILS_SHORT", 315, 0));
    public static final StringField ORDER_EXTRA_ATTRIBUTES = register(new StringField("ORDER_EXTRA_ATTRIBUTES", 316, 0));
    public static final LongField ORDER_FLAGS = register(new LongField("ORDER_FLAGS", 317, 0));
    public static final LongField ORDER_ID = register(new LongField("ORDER_ID", 318, 0));
    public static final StringField ORDER_JSON_PAYLOAD = register(new StringField("ORDER_JSON_PAYLOAD", 319, 0));
    public static final StringField ORDER_KEY = register(new StringField("ORDER_KEY", 320, 0));
    public static final StringField ORDER_ORIGIN = register(new StringField("ORDER_ORIGIN", 321, 0));
    public static final StringField ORDER_RULE = register(new StringField("ORDER_RULE", 322, 0));
    public static final DoubleField ORDER_SIZE = register(new DoubleField("ORDER_SIZE", 323, 0));
    public static final StringField ORDER_STATUS = register(new StringField("ORDER_STATUS", 324, 0));
    public static final StringField ORDER_STATUS_FILTER = register(new StringField("ORDER_STATUS_FILTER", 325, 0));
    public static final StringField ORDER_SUBTYPE = register(new StringField("ORDER_SUBTYPE", 326, 0));
    public static final StringField ORDER_TIME = register(new StringField("ORDER_TIME", 327, 0));
    public static final StringField ORDER_TYPE = register(new StringField("ORDER_TYPE", 328, 0));
    public static final StringField ORDER_TYPES = register(new StringField("ORDER_TYPES", 329, 0));
    public static final StringField ORD_STATUS = register(new StringField("ORD_STATUS", 330, 0));
    public static final StringField ORD_STATUS_DESCRIPTION = register(new StringField("ORD_STATUS_DESCRIPTION", 331, 0));
    public static final BoolField OUTSIDE_RTH = register(new BoolField("OUTSIDE_RTH", 332, 0));
    public static final StringField OWNER = register(new StringField("OWNER", 333, 0));
    public static final StringField PAPER_ACCOUNT = register(new StringField("PAPER_ACCOUNT", 334, 0));
    public static final StringField PARENT_ID = register(new StringField("PARENT_ID", 335, 0));
    public static final StringField PARENT_LOOKUP = register(new StringField("PARENT_LOOKUP", 336, 0));
    public static final StringField PARENT_ORDER_ID = register(new StringField("PARENT_ORDER_ID", 337, 0));
    public static final StringField PARTIAL_UPDATE = register(new StringField("PARTIAL_UPDATE", 338, 0));
    public static final StringField PARTITION = register(new StringField("PARTITION", 339, 0));
    public static final StringField PARTITION_ALIAS = register(new StringField("PARTITION_ALIAS", 340, 0));
    public static final StringField PAYLOAD = register(new StringField("PAYLOAD", 341, 0));
    public static final StringField PAYLOAD_JSON = register(new StringField("PAYLOAD_JSON", 342, 0));
    public static final IntField PERFORMANCE_TAGS = register(new IntField("PERFORMANCE_TAGS", 343, 0));
    public static final IntField PERMISSIONS = register(new IntField("PERMISSIONS", 344, 0));
    public static final BoolField PERMISSION_AGREED = register(new BoolField("PERMISSION_AGREED", 345, 0));
    public static final StringField POSITION = register(new StringField("POSITION", 346, 0));
    public static final StringField PRESET_JSON = register(new StringField("PRESET_JSON", 347, 0));
    public static final StringField PREVIEW_TEXT = register(new StringField("PREVIEW_TEXT", 348, 0));
    public static final StringField PRICE = register(new StringField("PRICE", 349, 0));
    public static final StringField PRICE_DISPLAY = register(new StringField("PRICE_DISPLAY", 350, 0));
    public static final IntField PRICE_DISPLAY_RULE = register(new IntField("PRICE_DISPLAY_RULE", 351, 0));
    public static final StringField PRICE_DISPLAY_VALUE = register(new StringField("PRICE_DISPLAY_VALUE", 352, 0));
    public static final StringField PRICE_INCREMENT_RULES = register(new StringField("PRICE_INCREMENT_RULES", 353, 0));
    public static final StringField PRICE_RENDERING_HINT = register(new StringField("PRICE_RENDERING_HINT", 354, 0));
    public static final IntField PRICE_SCALE = register(new IntField("PRICE_SCALE", 355, 0));
    public static final StringField PRICE_TAG = register(new StringField("PRICE_TAG", 356, 0));
    public static final StringField PRIMARY_EXCHANGE = register(new StringField("PRIMARY_EXCHANGE", 357, 0));
    public static final StringField PRIMARY_KEY = register(new StringField("PRIMARY_KEY", 358, 0));
    public static final StringField PRIMARY_TIME = register(new StringField("PRIMARY_TIME", 359, 0));
    public static final StringField PRIMARY_VALUES = register(new StringField("PRIMARY_VALUES", 360, 0));
    public static final StringField PRODUCT_CODE = register(new StringField("PRODUCT_CODE", 361, 0));
    public static final StringField PROFILE = register(new StringField("PROFILE", 362, 0));
    public static final StringField PROPERTIES = register(new StringField("PROPERTIES", 363, 0));
    public static final StringField QUANTITY = register(new StringField("QUANTITY", 364, 0));
    public static final StringField QUERY = register(new StringField("QUERY", 365, 0));
    public static final StringField QUERY_ID = register(new StringField("QUERY_ID", 366, 0));
    public static final StringField RAW_KEY = register(new StringField("RAW_KEY", 367, 0));
    public static final StringField READ_ONLY = register(new StringField("READ_ONLY", 368, 0));
    public static final StringField REALIZED_PNL = register(new StringField("REALIZED_PNL", 369, 0));
    public static final StringField REAL_CONTRACT_ID = register(new StringField("REAL_CONTRACT_ID", 370, 0));
    public static final StringField RECORD_ID = register(new StringField("RECORD_ID", 371, 0));
    public static final StringField REFERENCE = register(new StringField("REFERENCE", 372, 0));
    public static final StringField REGION = register(new StringField("REGION", 373, 0));
    public static final StringField REJECT_OPTIONS = register(new StringField("REJECT_OPTIONS", 374, 0));
    public static final StringField REJECT_REASON = register(new StringField("REJECT_REASON", 375, 0));
    public static final StringField RELATED_INFO = register(new StringField("RELATED_INFO", 376, 0));
    public static final StringField RELATED_STATUS = register(new StringField("RELATED_STATUS", 377, 0));
    public static final BoolField REQUESTED = register(new BoolField("REQUESTED", 378, 0));
    public static final StringField REQUEST_ID = register(new StringField("REQUEST_ID", 379, 0));
    public static final StringField REQUEST_KEY = register(new StringField("REQUEST_KEY", 380, 0));
    public static final StringField REQUEST_MODE = register(new StringField("REQUEST_MODE", 381, 0));
    public static final StringField REQUEST_TYPE = register(new StringField("REQUEST_TYPE", 382, 0));
    public static final IntField REQUIRED_MULTIPLE = register(new IntField("REQUIRED_MULTIPLE", 383, 0));
    public static final BoolField RESULT_OK = register(new BoolField("RESULT_OK", 384, 0));
    public static final StringField RESUME_TOKEN = register(new StringField("RESUME_TOKEN", 385, 0));
    public static final StringField RIGHT = register(new StringField("RIGHT", 386, 0));
    public static final StringField RIGHTS_ID = register(new StringField("RIGHTS_ID", 387, 0));
    public static final IntField ROUNDING = register(new IntField("ROUNDING", 388, 0));
    public static final StringField ROUTING = register(new StringField("ROUTING", 389, 0));
    public static final IntField ROW_COUNT = register(new IntField("ROW_COUNT", 390, 0));
    public static final StringField RULE_ID = register(new StringField("RULE_ID", 391, 0));
    public static final StringField S = register(new StringField("S", 392, 0));
    public static final StringField SAS_TOKEN = register(new StringField("SAS_TOKEN", 393, 0));
    public static final IntField SCALE = register(new IntField("SCALE", 394, 0));
    public static final StringField SCANNER_CODE = register(new StringField("SCANNER_CODE", 395, 0));
    public static final StringField SCANNER_FILTER = register(new StringField("SCANNER_FILTER", 396, 0));
    public static final StringField SCANNER_INSTRUMENT = register(new StringField("SCANNER_INSTRUMENT", 397, 0));
    public static final StringField SCANNER_LOCATION = register(new StringField("SCANNER_LOCATION", 398, 0));
    public static final StringField SECONDARY_CODE = register(new StringField("SECONDARY_CODE", 399, 0));
    public static final StringField SECONDARY_KEY = register(new StringField("SECONDARY_KEY", 400, 0));
    public static final StringField SECONDARY_TIME = register(new StringField("SECONDARY_TIME", 401, 0));
    public static final StringField SECONDARY_VALUES = register(new StringField("SECONDARY_VALUES", 402, 0));
    public static final StringField SECTION_CURRENCY = register(new StringField("SECTION_CURRENCY", 403, 0));
    public static final StringField SECTION_EXCHANGE = register(new StringField("SECTION_EXCHANGE", 404, 0));
    public static final StringField SECTION_NAME = register(new StringField("SECTION_NAME", 405, 0));
    public static final StringField SECTION_SYMBOL = register(new StringField("SECTION_SYMBOL", 406, 0));
    public static final StringField SECTION_TYPE = register(new StringField("SECTION_TYPE", 407, 0));
    public static final StringField SECTOR = register(new StringField("SECTOR", 408, 0));
    public static final StringField SECURITY_ID = register(new StringField("SECURITY_ID", 409, 0));
    public static final StringField SECURITY_TYPE = register(new StringField("SECURITY_TYPE", 410, 0));
    public static final StringField SEC_TYPE = register(new StringField("SEC_TYPE", 411, 0));
    public static final StringField SEC_TYPE_LIST = register(new StringField("SEC_TYPE_LIST", 412, 0));
    public static final StringField SEQUENCE_ID = register(new StringField("SEQUENCE_ID", 413, 0));
    public static final StringField SEQ_NUM = register(new StringField("SEQ_NUM", 414, 0));
    public static final StringField SERVER_ID = register(new StringField("SERVER_ID", 415, 0));
    public static final StringField SERVER_NAME = register(new StringField("SERVER_NAME", 416, 0));
    public static final StringField SERVER_TIME = register(new StringField("SERVER_TIME", 417, 0));
    public static final StringField SERVER_VERSION = register(new StringField("SERVER_VERSION", 418, 0));
    public static final StringField SERVICE = register(new StringField("SERVICE", 419, 0));
    public static final StringField SERVICES_PRIMARY = register(new StringField("SERVICES_PRIMARY", 420, 0));
    public static final StringField SERVICES_SECONDARY = register(new StringField("SERVICES_SECONDARY", 421, 0));
    public static final StringField SERVICE_SEQ_ID = register(new StringField("SERVICE_SEQ_ID", 422, 0));
    public static final StringField SESSION_ID = register(new StringField("SESSION_ID", 423, 0));
    public static final IntField SESSION_MODE = register(new IntField("SESSION_MODE", 424, 0));
    public static final IntField SESSION_TIMEOUT = register(new IntField("SESSION_TIMEOUT", 425, 0));
    public static final StringField SETTINGS = register(new StringField("SETTINGS", 426, 0));
    public static final StringField SETTINGS_KEY = register(new StringField("SETTINGS_KEY", 427, 0));
    public static final StringField SETTLEMENT_METHOD = register(new StringField("SETTLEMENT_METHOD", 428, 0));
    public static final StringField SETUP_OPTION = register(new StringField("SETUP_OPTION", 429, 0));
    public static final StringField SEVERITY = register(new StringField("SEVERITY", 430, 0));
    public static final BoolField SHORTABLE = register(new BoolField("SHORTABLE", 431, 0));
    public static final StringField SHORTABLE_SHARES = register(new StringField("SHORTABLE_SHARES", 432, 0));
    public static final StringField SHORT_NAME = register(new StringField("SHORT_NAME", 433, 0));
    public static final StringField SHORT_SALE_INFO = register(new StringField("SHORT_SALE_INFO", 434, 0));
    public static final StringField SHOW_BANNER = register(new StringField("SHOW_BANNER", 435, 0));
    public static final StringField SHOW_FLAG = register(new StringField("SHOW_FLAG", 436, 0));
    public static final StringField SHOW_NEW_ANNOUNCEMENTS = register(new StringField("SHOW_NEW_ANNOUNCEMENTS", 437, 0));
    public static final CharField SIDE = register(new CharField("SIDE", 438, 0));
    public static final StringField SIMPLIFIED_MODE = register(new StringField("SIMPLIFIED_MODE", 439, 0));
    public static final DoubleField SIZE = register(new DoubleField("SIZE", 440, 0));
    public static final StringField SIZE_AND_FILLS = register(new StringField("SIZE_AND_FILLS", 441, 0));
    public static final StringField SIZE_DISPLAY = register(new StringField("SIZE_DISPLAY", 442, 0));
    public static final IntField SIZE_INCREMENT = register(new IntField("SIZE_INCREMENT", 443, 0));
    public static final DoubleField SIZE_NUMBER = register(new DoubleField("SIZE_NUMBER", 444, 0));
    public static final StringField SIZE_RULES = register(new StringField("SIZE_RULES", 445, 0));
    public static final IntField SIZE_SCALE = register(new IntField("SIZE_SCALE", 446, 0));
    public static final BoolField SNAPSHOT = register(new BoolField("SNAPSHOT", 447, 0));
    public static final StringField SORT_FIELD = register(new StringField("SORT_FIELD", 448, 0));
    public static final StringField SORT_KEY = register(new StringField("SORT_KEY", 449, 0));
    public static final StringField SORT_ORDER = register(new StringField("SORT_ORDER", 450, 0));
    public static final StringField SOURCE = register(new StringField("SOURCE", 451, 0));
    public static final StringField SOURCE_NAME = register(new StringField("SOURCE_NAME", 452, 0));
    public static final StringField SOURCE_TAG = register(new StringField("SOURCE_TAG", 453, 0));
    public static final StringField STACKTRACE = register(new StringField("STACKTRACE", 454, 0));
    public static final StringField START_TIME = register(new StringField("START_TIME", 455, 0));
    public static final IntField STATUS = register(new IntField("STATUS", 456, 0));
    public static final StringField STOP_PRICE = register(new StringField("STOP_PRICE", 457, 0));
    public static final BoolField STRICT = register(new BoolField("STRICT", 458, 0));
    public static final DoubleField STRIKE = register(new DoubleField("STRIKE", 459, 0));
    public static final StringField STUDIES_JSON = register(new StringField("STUDIES_JSON", 460, 0));
    public static final StringField SUBSCRIPTION_MODE = register(new StringField("SUBSCRIPTION_MODE", 461, 0));
    public static final StringField SUBSCRIPTION_TYPE = register(new StringField("SUBSCRIPTION_TYPE", 462, 0));
    public static final IntField SUBTYPE_ID = register(new IntField("SUBTYPE_ID", 463, 0));
    public static final TagMapping SUB_POSITION_MAPPING = register(new TagMapping("SUB_POSITION_MAPPING", 464));
    public static final StringField SUB_POSITION_START = register(new StringField("SUB_POSITION_START", 465, 16));
    public static final FieldTagType<Integer> SUB_TYPE = register(new FieldTagType<Integer>("SUB_TYPE", 466, 0, ValueKind.NUMBER_OR_TEXT));
    public static final BoolField SUCCESS = register(new BoolField("SUCCESS", 467, 0));
    public static final StringField SWAP_CONIDEX = register(new StringField("SWAP_CONIDEX", 468, 0));
    public static final StringField SYMBOL = register(new StringField("SYMBOL", 469, 0));
    public static final StringField TAGS = register(new StringField("TAGS", 470, 0));
    public static final StringField TEMPLATE_NAMES = register(new StringField("TEMPLATE_NAMES", 471, 0));
    public static final StringField TEXT = register(new StringField("TEXT", 472, 0));
    public static final StringField TIF = register(new StringField("TIF", 473, 0));
    public static final StringField TIFS = register(new StringField("TIFS", 474, 0));
    public static final StringField TIF_DURATION = register(new StringField("TIF_DURATION", 475, 0));
    public static final LongField TIMESTAMP = register(new LongField("TIMESTAMP", 476, 0));
    public static final StringField TIME_FLAG = register(new StringField("TIME_FLAG", 477, 0));
    public static final StringField TIME_FRAME = register(new StringField("TIME_FRAME", 478, 0));
    public static final StringField TIME_IN_FORCE = register(new StringField("TIME_IN_FORCE", 479, 0));
    public static final StringField TIME_ZONE = register(new StringField("TIME_ZONE", 480, 0));
    public static final StringField TOKEN_INFO = register(new StringField("TOKEN_INFO", 481, 0));
    public static final StringField TOOL_ID = register(new StringField("TOOL_ID", 482, 0));
    public static final DoubleField TOTAL_CASH_SIZE = register(new DoubleField("TOTAL_CASH_SIZE", 483, 0));
    public static final DoubleField TOTAL_SIZE = register(new DoubleField("TOTAL_SIZE", 484, 0));
    public static final StringField TRADING_ALLOWED = register(new StringField("TRADING_ALLOWED", 485, 0));
    public static final StringField TRADING_CLASS = register(new StringField("TRADING_CLASS", 486, 0));
    public static final StringField TRADING_CODE = register(new StringField("TRADING_CODE", 487, 0));
    public static final StringField TRAILING_AMOUNT = register(new StringField("TRAILING_AMOUNT", 488, 0));
    public static final StringField TRAILING_AMOUNT_UNIT = register(new StringField("TRAILING_AMOUNT_UNIT", 489, 0));
    public static final DoubleField TRAILING_AMT = register(new DoubleField("TRAILING_AMT", 490, 0));
    public static final StringField TRAILING_AMT_UNIT = register(new StringField("TRAILING_AMT_UNIT", 491, 0));
    public static final StringField TRANSFER_KEY = register(new StringField("TRANSFER_KEY", 492, 0));
    public static final BoolField TRANSMIT = register(new BoolField("TRANSMIT", 493, 0));
    public static final StringField TYPE = register(new StringField("TYPE", 494, 0));
    public static final IntField TYPE_CODE = register(new IntField("TYPE_CODE", 495, 0));
    public static final StringField TYPE_GROUP = register(new StringField("TYPE_GROUP", 496, 0));
    public static final StringField UNDERLYING = register(new StringField("UNDERLYING", 497, 0));
    public static final StringField UNIT_LABEL = register(new StringField("UNIT_LABEL", 498, 0));
    public static final StringField UNLISTED_TAG = register(new StringField("UNLISTED_TAG", 499, 0));
    public static final StringField UNREALIZED_PNL = register(new StringField("UNREALIZED_PNL", 500, 0));
    public static final StringField UNREALIZED_PNL_PERCENT = register(new StringField("UNREALIZED_PNL_PERCENT", 501, 0));
    public static final StringField UNSUBSCRIBE = register(new StringField("UNSUBSCRIBE", 502, 0));
    public static final StringField URL = register(new StringField("URL", 503, 0));
    public static final StringField USERNAME = register(new StringField("USERNAME", 504, 0));
    public static final StringField USER_AGENT = register(new StringField("USER_AGENT", 505, 0));
    public static final StringField USER_ID = register(new StringField("USER_ID", 506, 0));
    public static final StringField USER_KEY = register(new StringField("USER_KEY", 507, 0));
    public static final StringField USER_NAME = register(new StringField("USER_NAME", 508, 0));
    public static final IntField USER_TYPE = register(new IntField("USER_TYPE", 509, 0));
    public static final BoolField USE_PRICE_MANAGEMENT_ALGO = register(new BoolField("USE_PRICE_MANAGEMENT_ALGO", 510, 0));
    public static final StringField VALUES = register(new StringField("VALUES", 511, 0));
    public static final StringField VALUES_GROUP = register(new StringField("VALUES_GROUP", 512, 0));
    public static final StringField VOLUME = register(new StringField("VOLUME", 513, 0));
    public static final StringField WARNING_CODE = register(new StringField("WARNING_CODE", 514, 0));
    public static final StringField WARNING_TEXT = register(new StringField("WARNING_TEXT", 515, 0));
    public static final BoolField WIPE_MARKET_DATA = register(new BoolField("WIPE_MARKET_DATA", 516, 0));
    public static final CharField WORKING_INDICATOR = register(new CharField("WORKING_INDICATOR", 517, 0));
    public static final StringField YIELD = register(new StringField("YIELD", 518, 0));

    // Tags added after the alphabetical block (ids continue from 519): position fields that
    // portfolio.PositionRecord reads, and order status fields of orders.OrderStatusSubscription.
    public static final StringField ALT_QUANTITY = register(new StringField("ALT_QUANTITY", 519, 0));
    public static final StringField BOOK_VALUE = register(new StringField("BOOK_VALUE", 520, 0));
    public static final StringField FUND_TYPE = register(new StringField("FUND_TYPE", 521, 0));
    public static final StringField HEDGE_TYPE = register(new StringField("HEDGE_TYPE", 522, 0));
    public static final StringField LOCAL_CURRENCY = register(new StringField("LOCAL_CURRENCY", 523, 0));
    public static final StringField MARKET = register(new StringField("MARKET", 524, 0));
    public static final StringField MODEL_CODE = register(new StringField("MODEL_CODE", 525, 0));
    public static final StringField OPTION_TYPE = register(new StringField("OPTION_TYPE", 526, 0));
    public static final StringField ORDER_REF = register(new StringField("ORDER_REF", 527, 0));
    public static final StringField PORTFOLIO_CODE = register(new StringField("PORTFOLIO_CODE", 528, 0));
    public static final StringField SYMBOL_ROOT = register(new StringField("SYMBOL_ROOT", 529, 0));
    public static final StringField PRESET_NAME = register(new StringField("PRESET_NAME", 530, 0));
    public static final BoolField STICKY = register(new BoolField("STICKY", 531, 0));
    public static final DoubleField PRICE_OVERRIDE = register(new DoubleField("PRICE_OVERRIDE", 532, 0));
    // Alert fields (app.alerts.AlertFields): the conditions of an alert, its status and state as
    // the server reports them, whether it repeats, and whether the server may shorten its name.
    public static final StringField ALERT_CONDITIONS = register(new StringField("ALERT_CONDITIONS", 533, 0));
    public static final StringField ALERT_STATUS = register(new StringField("ALERT_STATUS", 534, 0));
    public static final StringField ALERT_STATE = register(new StringField("ALERT_STATE", 535, 0));
    public static final BoolField ALERT_REPEATABLE = register(new BoolField("ALERT_REPEATABLE", 536, 0));
    public static final BoolField ALERT_TRUNCATE = register(new BoolField("ALERT_TRUNCATE", 537, 0));
    public static final StringField ALERT_NOTE = register(new StringField("ALERT_NOTE", 538, 0));

    // Market data of the table columns, as the backend formats it for display.
    public static final StringField ASK_NBBO = register(new StringField("ASK_NBBO", 539, 0));
    public static final StringField BID_NBBO = register(new StringField("BID_NBBO", 540, 0));
    public static final StringField LAST_NBBO = register(new StringField("LAST_NBBO", 541, 0));
    public static final StringField AVG_VOLUME = register(new StringField("AVG_VOLUME", 542, 0));
    public static final StringField OPEN_PRICE = register(new StringField("OPEN_PRICE", 543, 0));
    public static final StringField CLOSE_PRICE = register(new StringField("CLOSE_PRICE", 544, 0));
    public static final StringField LAST_SIZE = register(new StringField("LAST_SIZE", 545, 0));
    public static final StringField DISPLAY_CHANGE = register(new StringField("DISPLAY_CHANGE", 546, 0));
    public static final StringField CALENDAR_DAYS_TO_LTD = register(new StringField("CALENDAR_DAYS_TO_LTD", 547, 0));
    public static final StringField DIVIDEND_AMOUNT = register(new StringField("DIVIDEND_AMOUNT", 548, 0));
    public static final StringField DIVIDEND_DATE = register(new StringField("DIVIDEND_DATE", 549, 0));
    public static final StringField DIVIDEND_YIELD = register(new StringField("DIVIDEND_YIELD", 550, 0));
    public static final StringField IN_THE_MONEY = register(new StringField("IN_THE_MONEY", 551, 0));
    public static final StringField TIME_VALUE_PERCENT = register(new StringField("TIME_VALUE_PERCENT", 552, 0));
    public static final StringField BBO_EXCHANGES = register(new StringField("BBO_EXCHANGES", 553, 0));
    public static final StringField THETA = register(new StringField("THETA", 554, 0));
    public static final StringField GAMMA = register(new StringField("GAMMA", 555, 0));
    public static final StringField VEGA = register(new StringField("VEGA", 556, 0));
    public static final StringField REFERENCE_PRICE = register(new StringField("REFERENCE_PRICE", 557, 0));
    public static final StringField DESCRIPTION3 = register(new StringField("DESCRIPTION3", 558, 0));
    public static final BoolField QUOTE_ENABLED = register(new BoolField("QUOTE_ENABLED", 559, 0));
    public static final BoolField EVENT_TRADER = register(new BoolField("EVENT_TRADER", 560, 0));

    // Quote items built from a record (ContractSelectedParcelable.fromRecord).
    public static final StringField CUSTOM_NAME = register(new StringField("CUSTOM_NAME", 561, 0));
    public static final StringField SUBTITLE = register(new StringField("SUBTITLE", 562, 0));
    public static final BoolField STARRED = register(new BoolField("STARRED", 563, 0));
    public static final StringField TAG = register(new StringField("TAG", 564, 0));
    public static final BoolField CLOSED = register(new BoolField("CLOSED", 565, 0));
    public static final StringField EFFECT = register(new StringField("EFFECT", 566, 0));
    public static final StringField IMPACT_TEXT = register(new StringField("IMPACT_TEXT", 567, 0));
    public static final StringField FALLBACK_TEXT = register(new StringField("FALLBACK_TEXT", 568, 0));
    public static final BoolField UNSUPPORTED = register(new BoolField("UNSUPPORTED", 569, 0));
    public static final BoolField IMPACT_ELIGIBLE = register(new BoolField("IMPACT_ELIGIBLE", 570, 0));
    public static final BoolField RESTRICTED = register(new BoolField("RESTRICTED", 571, 0));
    /** The label of the external holder of a position (a transfer agent, ...). */
    public static final StringField EXT_POS_HOLDER = register(new StringField("EXT_POS_HOLDER", 572, 0));
    /** Whether the contract trades only through SMART routing (eligibility of the exchange display). */
    public static final BoolField SMART_ONLY = register(new BoolField("SMART_ONLY", 573, 0));
    public static final StringField GCD = register(new StringField("GCD", 574, 0));
    public static final StringField PREFERRED_EXCHANGE = register(new StringField("PREFERRED_EXCHANGE", 575, 0));
    /** The symbol under which the impact backend knows the contract. */
    public static final StringField IMPACT_SYMBOL = register(new StringField("IMPACT_SYMBOL", 576, 0));
    /** The kind of a contract event (its EVENT_TYPE_... string names it). */
    public static final StringField EVENT_TYPE = register(new StringField("EVENT_TYPE", 577, 0));
    /** The contract may be bought by a recurring investment. */
    public static final BoolField RECURRING_ELIGIBLE = register(new BoolField("RECURRING_ELIGIBLE", 578, 0));
    /** Order rules: the condition types the contract's orders may take, as the JSON of an AvailableConditionList. */
    public static final StringField AVAILABLE_CONDITIONS = register(new StringField("AVAILABLE_CONDITIONS", 579, 0));
    /** Order rules: conditions may also trigger an order type beyond those listed. */
    public static final BoolField ADDITIONAL_ORDER_TYPE = register(new BoolField("ADDITIONAL_ORDER_TYPE", 580, 0));
    /** Order: its conditions, as the JSON of an OrderConditionsMessage. */
    public static final StringField ORDER_CONDITIONS = register(new StringField("ORDER_CONDITIONS", 581, 0));
    /** Login: the MTA range "high;low" of the mobile trading assistant's alert. */
    public static final StringField MTA_SETTINGS = register(new StringField("MTA_SETTINGS", 582, 0));
    /** Contract search: what the text is matched against (ContractMessage.SearchBy code). */
    public static final StringField SEARCH_BY = register(new StringField("SEARCH_BY", 600, 0));
    /** Contract search: a full or a type-ahead search (ContractMessage.SearchType code). */
    public static final StringField SEARCH_TYPE = register(new StringField("SEARCH_TYPE", 584, 0));
    // Order rules: the smallest step of an order's cash amount (in the rules' CURRENCY).
    public static final IntField CASH_INCREMENT = register(new IntField("CASH_INCREMENT", 583, 0));
    /** Contract search reply (CS): the screen the search goes on to with the chosen contract (a RedirectTarget name); none: back to the caller. */
    public static final StringField REDIRECT_TARGET = register(new StringField("REDIRECT_TARGET", 601, 0));
    /** Strikes request (SK): the leg whose strikes are asked. */
    public static final StringField STRIKE_LEG = register(new StringField("STRIKE_LEG", 605, 0));
    /** Strikes reply (SK): the strikes, ';'-separated. */
    public static final StringField STRIKE_LIST = register(new StringField("STRIKE_LIST", 603, 0));
    /** Strikes reply (SK): the contract symbol of each strike, ';'-separated, in the order of STRIKE_LIST. */
    public static final StringField STRIKE_SYMBOLS = register(new StringField("STRIKE_SYMBOLS", 604, 0));
    /** The side of a restricted contract that may not be traded ("B" buy, "S" sell); empty or absent with RESTRICTED: both. */
    public static final StringField RESTRICTED_SIDE = register(new StringField("RESTRICTED_SIDE", 611, 0));
    /** A contract's market data: the user's position in the contract on its own, a quantity (Record.independentPosition; the swap screen's source position). */
    public static final StringField INDEPENDENT_POSITION = register(new StringField("INDEPENDENT_POSITION", 606, 0));
    /** Login reply: the time zone ids the user may choose (for alerts), ';'-separated (ConnectionController.getLogBuffer). */
    public static final StringField ALLOWED_TIME_ZONES = register(new StringField("ALLOWED_TIME_ZONES", 607, 0));
    /** Contract details: the code names of the sections that have content for the contract, joined by ';'. */
    public static final StringField CD_SECTIONS = register(new StringField("CD_SECTIONS", 620, 0));
    /** Contract details: the code name of the section that the contract's single web app shows instead of the others. */
    public static final StringField CD_ACTIVE_SECTION = register(new StringField("CD_ACTIVE_SECTION", 621, 0));
    /** Contract details: the bottom sheet sections to show, by fragment tag (position:codeName), joined by ';'. */
    public static final StringField CD_VISIBLE_SECTIONS = register(new StringField("CD_VISIBLE_SECTIONS", 622, 0));
    /** Contract details: the widgets of the single web app section, as its URL's "widgets" parameter. */
    public static final StringField CD_WIDGETS = register(new StringField("CD_WIDGETS", 623, 0));
    /** Order: the order is a futures delivery intent, edited on the delivery intent screen. */
    public static final BoolField DELIVERY_INTENT = register(new BoolField("DELIVERY_INTENT", 624, 0));
    /** Contract details: the contract's chart may not be shown (the screen drops its chart when this arrives). */
    public static final BoolField RESTRICT_CHART = register(new BoolField("RESTRICT_CHART", 625, 0));
    /** Contract details: the page about the source of the contract's prices, opened by a tap on the price. */
    public static final StringField PRICE_SOURCE_URL = register(new StringField("PRICE_SOURCE_URL", 626, 0));
    /** Contract details: the user's access to the contract's research ratings, as bits (1 = ratings shown). */
    public static final IntField RATING_ENABLE_LEVEL = register(new IntField("RATING_ENABLE_LEVEL", 627, 0));
    /** Position: the text shown after the contract's title in the position header. */
    public static final StringField TITLE_SUFFIX = register(new StringField("TITLE_SUFFIX", 628, 0));
    /** Contract: the quantity hint shown in the order entry's quantity field while it holds no hint of its own. */
    public static final StringField DEFAULT_QUANTITY_HINT = register(new StringField("DEFAULT_QUANTITY_HINT", 629, 0));
    /** Market data: the volume-weighted average price of the day's trades. */
    public static final StringField VWAP = register(new StringField("VWAP", 630, 0));
    /** Market data: the options performance (profit probability) graph can be shown for the contract. */
    public static final BoolField OPT_PERF_AVAILABLE = register(new BoolField("OPT_PERF_AVAILABLE", 631, 0));
    /** Order: the description the user gave the order, shown instead of its own description. */
    public static final StringField ORDER_CUSTOM_DESCRIPTION = register(new StringField("ORDER_CUSTOM_DESCRIPTION", 740, 0));
    /** Order list row: what the order is related to (e.g. the contracts it matches), joined by ';'. */
    public static final StringField RELATED_TO = register(new StringField("RELATED_TO", 741, 0));
    /** Order list row: the text that tells what the order is related to, shown after its name. */
    public static final StringField RELATED_TO_TEXT = register(new StringField("RELATED_TO_TEXT", 742, 0));
    /** Contract: the exchange that orders of the contract are routed to directly; absent for smart-routed contracts. */
    public static final StringField DIRECTED_EXCHANGE = register(new StringField("DIRECTED_EXCHANGE", 743, 0));
    /** Contract: the label shown in brackets after the directed exchange (e.g. the venue's own name). */
    public static final StringField DIRECTED_EXCHANGE_TAG = register(new StringField("DIRECTED_EXCHANGE_TAG", 744, 0));
    /** Contract: its symbol in full, as lists name it (a derivative's with expiry, strike and right). */
    public static final StringField FULL_SYMBOL = register(new StringField("FULL_SYMBOL", 745, 0));
    /** Market data: the contract has options listed on it (the option wizard and chain open for it). */
    public static final BoolField HAS_OPTIONS = register(new BoolField("HAS_OPTIONS", 746, 0));
    /** Account list: the account trades currencies (a forex account), whose portfolio is the forex one. */
    public static final BoolField FOREX_ACCOUNT = register(new BoolField("FOREX_ACCOUNT", 660, 0));
    /** Market data of a bond: the broker itself is the seller (a house bond), which only trades through its own venue. */
    public static final BoolField HOUSE_BOND = register(new BoolField("HOUSE_BOND", 661, 0));
    /** Order rules: the largest order size the rules allow (in the contract's units). */
    public static final IntField SIZE_LIMIT = register(new IntField("SIZE_LIMIT", 662, 0));
    /** Order rules: the largest order size each algo takes, "algoName=size" joined by ';'. */
    public static final StringField ALGO_SIZE_LIMITS = register(new StringField("ALGO_SIZE_LIMITS", 663, 0));
    /** Market data: the backend excludes the contract from order changes here (its orders are not modified, it shows no flag). */
    public static final BoolField EXCLUDED = register(new BoolField("EXCLUDED", 664, 0));
    /** Market data of a derivative: the security type code of its underlying. */
    public static final StringField UNDERLYING_SEC_TYPE = register(new StringField("UNDERLYING_SEC_TYPE", 665, 0));
    /** Order rules: the ids of the accounts the order may be placed for, joined by ';' (none: any account of the login). */
    public static final StringField ORDER_ACCOUNTS = register(new StringField("ORDER_ACCOUNTS", 666, 0));
    /** Order rules: the names to show for ORDER_ACCOUNTS, in the same order, joined by ';'. */
    public static final StringField ORDER_ACCOUNT_NAMES = register(new StringField("ORDER_ACCOUNT_NAMES", 667, 0));
    /** Account list: the account trades only through the web site, not from the app. */
    public static final BoolField WEB_ONLY_ACCOUNT = register(new BoolField("WEB_ONLY_ACCOUNT", 668, 0));
    /** Market data: the backend gives an estimated price range for the contract (the chart trader shows it). */
    public static final BoolField ESTIMATED_PRICE_RANGE = register(new BoolField("ESTIMATED_PRICE_RANGE", 669, 0));
    /** Order rules: prices below zero are valid for the contract (e.g. some futures and spreads). */
    public static final BoolField NEGATIVE_PRICE_ALLOWED = register(new BoolField("NEGATIVE_PRICE_ALLOWED", 670, 0));
    /** Order rules: a price of zero is valid for the contract. */
    public static final BoolField ZERO_PRICE_ALLOWED = register(new BoolField("ZERO_PRICE_ALLOWED", 671, 0));
    /** Account list: the account's preferences hide the broker's bulletins (no bulletin icon on the notification button). */
    public static final BoolField HIDE_BULLETINS = register(new BoolField("HIDE_BULLETINS", 672, 0));
    /** Login reply: how long (seconds) a market data snapshot stays valid before an order screen asks for a new one. */
    public static final IntField SNAPSHOT_TIMEOUT = register(new IntField("SNAPSHOT_TIMEOUT", 673, 0));
    /** Market data: when the backend took the record's snapshot (epoch milliseconds). */
    public static final StringField SNAPSHOT_TIME = register(new StringField("SNAPSHOT_TIME", 674, 0));
    /** Order rules: the key of the account data (buying power, funds) that goes with these rules; the order screen listens anew when it changes. */
    public static final StringField ACCOUNT_DATA_KEY = register(new StringField("ACCOUNT_DATA_KEY", 675, 0));
    /** Position info reply ('PI'): the text of the contract's position (or cash) in the account. */
    public static final StringField POSITION_TEXT = register(new StringField("POSITION_TEXT", 676, 0));
    /** Position info reply ('PI'): the text of the commissions of the contract's orders in the account. */
    public static final StringField ORDER_COMMISSIONS = register(new StringField("ORDER_COMMISSIONS", 677, 0));
    /** Order rules reply ('OR'): the contract's orders may trade in the overnight session. */
    public static final BoolField OVERNIGHT_TRADING = register(new BoolField("OVERNIGHT_TRADING", 678, 0));
    /** Account list: the account trades with real money (not a paper or demo account). */
    public static final BoolField REAL_ACCOUNT = register(new BoolField("REAL_ACCOUNT", 680, 0));
    public static final BoolField OMNIBUS_ACCOUNT = register(new BoolField("OMNIBUS_ACCOUNT", 612, 0));
    public static final BoolField DISCLAIMER_REQUIRED = register(new BoolField("DISCLAIMER_REQUIRED", 700, 0));
    public static final StringField RANK = register(new StringField("RANK", 701, 0));
    /** Order: text shown after the order type's name (e.g. the algo or the variant of the type). */
    public static final StringField ORDER_TYPE_SUFFIX = register(new StringField("ORDER_TYPE_SUFFIX", 702, 0));
    /** Order of the dual side (buy and sell at once): the quantity and price of its second, sell side. */
    public static final StringField SECOND_SIDE_TEXT = register(new StringField("SECOND_SIDE_TEXT", 703, 0));
    /** Order: the direction of the last price's latest tick (positive up, negative down, 0 none). */
    public static final IntField LAST_PRICE_TICK = register(new IntField("LAST_PRICE_TICK", 704, 0));
    /** Portfolio position: its market value is guaranteed (shown in italics in the cash rows). */
    public static final BoolField GUARANTEED = register(new BoolField("GUARANTEED", 681, 0));
    /** Allowed features message: the backend sorts the portfolio by the columns' server sort keys ("true"/"1"). */
    public static final StringField SERVER_SORTING = register(new StringField("SERVER_SORTING", 682, 0));
    /** Contract search reply, company group: the company's other name, shown when it has no COMPANY_NAME. */
    public static final StringField ALTERNATE_NAME = register(new StringField("ALTERNATE_NAME", 683, 0));
    /** The sections each web app section of the contract details has for the contract: "sectionId=tag,tag;sectionId=tag". */
    public static final StringField CD_WEB_SECTIONS = register(new StringField("CD_WEB_SECTIONS", 684, 0));
    /** Login reply: the kind of app upgrade the backend asks for ("n" notice, "f" forced, "sn" silent notice); none: no upgrade. */
    public static final StringField UPGRADE_TYPE = register(new StringField("UPGRADE_TYPE", 760, 0));
    /** Login reply: the text that tells the user about the upgrade. */
    public static final StringField UPGRADE_MESSAGE = register(new StringField("UPGRADE_MESSAGE", 761, 0));
    /** Login reply: where the upgrade is downloaded (the app store page or a file). */
    public static final StringField UPGRADE_URL = register(new StringField("UPGRADE_URL", 762, 0));
    /** Login reply: a one-line summary of the login from the backend (logged). */
    public static final StringField LOGIN_SUMMARY = register(new StringField("LOGIN_SUMMARY", 763, 0));
    /** Login reply: seconds without a heartbeat after which the backend takes the link for lost. */
    public static final IntField HEARTBEAT_TIMEOUT = register(new IntField("HEARTBEAT_TIMEOUT", 764, 0));
    /** Login reply: the watermark text the session's screens show (e.g. for a paper or demo session). */
    public static final StringField WATERMARK = register(new StringField("WATERMARK", 765, 0));
    /** Login reply: seconds after which the session's data is refreshed. */
    public static final IntField REFRESH_TIMEOUT = register(new IntField("REFRESH_TIMEOUT", 766, 0));
    /** Login reply: the user logs in under a partner's brand (white label). */
    public static final BoolField WHITE_LABELED_USER = register(new BoolField("WHITE_LABELED_USER", 767, 0));
    /** Login reply: the short name of the white label brand. */
    public static final StringField WHITE_LABEL_SHORT_NAME = register(new StringField("WHITE_LABEL_SHORT_NAME", 768, 0));
    /** Login reply: where the white label brand's logo is downloaded. */
    public static final StringField WHITE_LABEL_LOGO_URL = register(new StringField("WHITE_LABEL_LOGO_URL", 769, 0));
    /** Market data: where the bond's report (terms and ratings) is read; absent for other contracts. */
    public static final StringField BOND_REPORT_URL = register(new StringField("BOND_REPORT_URL", 770, 0));
    /** Market data: the yield at the last price (a bond's), as shown. */
    public static final StringField LAST_YIELD = register(new StringField("LAST_YIELD", 771, 0));
    /** Market data: the yield at the bid price (a bond's), as shown. */
    public static final StringField BID_YIELD = register(new StringField("BID_YIELD", 772, 0));
    /** Market data: when the contract's market next closes (epoch ms); absent when unknown. */
    public static final LongField MARKET_CLOSE_TIME = register(new LongField("MARKET_CLOSE_TIME", 773, 0));
    /** Market data: when the contract's market next opens (epoch ms); absent when unknown. */
    public static final LongField MARKET_OPEN_TIME = register(new LongField("MARKET_OPEN_TIME", 774, 0));
    /** Market data: the contract's order disclaimer (its text, the quoted part and the tag appended to it); absent for none. */
    public static final StringField DISCLAIMER_TEXT = register(new StringField("DISCLAIMER_TEXT", 775, 0));
    public static final StringField DISCLAIMER_QUOTE = register(new StringField("DISCLAIMER_QUOTE", 776, 0));
    public static final StringField DISCLAIMER_TAG = register(new StringField("DISCLAIMER_TAG", 777, 0));
    /** Market data: the strategy a mirrored position follows, shown beside its holder. */
    public static final StringField STRATEGY = register(new StringField("STRATEGY", 778, 0));
    /** Market data: the company's industry classification code (ICB); absent for contracts without one. */
    public static final StringField ICB_CODE = register(new StringField("ICB_CODE", 779, 0));
    /** Market data: a fund's net expense ratio and its description, as shown; absent for other contracts. */
    public static final StringField NET_EXPENSE_RATIO = register(new StringField("NET_EXPENSE_RATIO", 780, 0));
    public static final StringField FUND_DESCRIPTION = register(new StringField("FUND_DESCRIPTION", 781, 0));
    /** Market data: the conid of a combo's flipped contract (legs of the other side); absent when it has none. */
    public static final StringField FLIP_CONID = register(new StringField("FLIP_CONID", 782, 0));
    /** Market data: the title of a bond's general info section; absent keeps the screen's own title. */
    public static final StringField GENERAL_INFO_TITLE = register(new StringField("GENERAL_INFO_TITLE", 783, 0));
}
