package messages;

import java.util.List;

import app.tagging.FieldTags;

/**
 * A message received from the backend.
 * <p>
 * Wire format (both directions, also spoken by the backend stand-in in stubs/):
 * <ul>
 * <li>A message is UTF-8 text of fields "tag=value", each followed by SOH (0x01). Tags are
 * decimal integers; a value is any text without SOH and is split from its tag at the first '='.</li>
 * <li>The first field is {@link #TYPE_TAG} (8000) with the message type, e.g. "A" login, "E" connection
 * setup, "v" market data subscription, "d" order, "pi" permission info. A request may carry
 * {@link #REQUEST_ID_TAG} (8001): a reply that repeats it goes to the subscriber that sent the
 * request. The other tags are those of app.tagging.FieldTags.</li>
 * <li>On a socket each message is framed by its length in bytes, a 4-byte big-endian int
 * (see com.connection.connect.Connection). Binary auth payloads travel as Base64 text values.</li>
 * </ul>
 */
public class FixMessage {
    public static final char SOH = '\u0001';
    public static final int TYPE_TAG = 8000;
    public static final int REQUEST_ID_TAG = 8001;

    private final String type;
    private final FieldData data;

    public FixMessage(String type, FieldData data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Splits wire text into fields. A part without '=' or with a tag that isn't a number can't be
     * read and fails the whole message.
     */
    /**
     * A message kept as its wire text (the type may be left out); an unreadable field throws
     * IllegalArgumentException.
     */
    public FixMessage(String text) {
        this(typeOf(text), fieldsOf(text));
    }

    private static String typeOf(String text) {
        try {
            return parse(text, false).type;
        } catch (InvalidDataException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static FieldData fieldsOf(String text) {
        try {
            return parse(text, false).data;
        } catch (InvalidDataException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public static FixMessage parse(String text) throws InvalidDataException {
        return parse(text, true);
    }

    private static FixMessage parse(String text, boolean typeRequired) throws InvalidDataException {
        FieldData data = new FieldData();
        String type = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(SOH, start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start) {
                String part = text.substring(start, end);
                int eq = part.indexOf('=');
                int tag;
                try {
                    tag = eq > 0 ? Integer.parseInt(part.substring(0, eq)) : -1;
                } catch (NumberFormatException e) {
                    tag = -1;
                }
                if (tag < 0) {
                    throw new InvalidDataException("bad field '" + part + "'");
                }
                String value = part.substring(eq + 1);
                if (tag == TYPE_TAG && type == null) {
                    type = value;
                } else {
                    data.add(tag, value);
                }
            }
            start = end + 1;
        }
        if (type == null && typeRequired) {
            throw new InvalidDataException("no message type");
        }
        return new FixMessage(type, data);
    }

    public String getType() {
        return type;
    }

    /**
     * The request id that the reply repeats, or null.
     */
    public Long getRequestId() {
        String id = data.getString(REQUEST_ID_TAG);
        try {
            return id == null ? null : Long.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The first value of the tag, or null. */
    public String getValue(int tag) {
        return data.getString(tag);
    }

    /** The fields, where a tag is looked up (as by getFields). */
    public FieldData getId() {
        return data;
    }

    public String getAccountId() {
        return FieldTags.ACCOUNT_ID.getString(data);
    }

    public String getSource() {
        return type;
    }

    public FieldData getFields() {
        return data;
    }

    public FieldData fields() {
        return data;
    }

    public FieldData getData() {
        return data;
    }

    public FieldData getBody() {
        return data;
    }

    public FieldData body() {
        return data;
    }

    public FieldData getPayload() {
        return data;
    }

    public FieldData payload() {
        return data;
    }

    public FieldData getFieldData() {
        return data;
    }

    public FieldData getContent() {
        return data;
    }

    public FieldData content() {
        return data;
    }

    public FieldData getHeader() {
        return data;
    }

    public FieldData getGroupData() {
        return data;
    }

    /**
     * The fields in wire order, the type left out.
     */
    public List<FixField> getTags() {
        return data.getFields();
    }

    public List<FixField> getRawFields() {
        return data.getFields();
    }

    /**
     * The message as it travels, without the frame.
     */
    public String getFixString() {
        StringBuilder sb = new StringBuilder();
        if (type != null) {
            new FixField(TYPE_TAG, type).writeTo(sb);
        }
        for (FixField f : data.getFields()) {
            f.writeTo(sb);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getFixString().replace(SOH, '|');
    }
}
