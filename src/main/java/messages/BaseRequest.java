package messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.connection.connect.OutgoingMessage;

/**
 * A message as the app builds it: its type and its fields in order. It is sent as
 * {@link #encode()} gives it (format described at {@link FixMessage}); records also keep their
 * merged market data in one.
 */
public class BaseRequest implements OutgoingMessage {
    public static final AtomicLong nextRequestId = new AtomicLong(1);

    private final String type;
    /**
     * The fields are read while another thread merges into them (a record's current data, OrderEntryBase.current, is
     * merged in place as market data come), so the list is copied on each change and never changes under a reader.
     */
    private final List fields;
    private Long requestId;
    private long timeout;
    private Object context;

    public BaseRequest(String type) {
        this.type = type;
        this.fields = new CopyOnWriteArrayList();
    }

    /**
     * A copy with its own field list; the fields themselves are shared, they never change.
     */
    public BaseRequest(BaseRequest other) {
        this.type = other.type;
        this.fields = new CopyOnWriteArrayList(other.fields);
        this.requestId = other.requestId;
        this.timeout = other.timeout;
        this.context = other.context;
    }

    public String getType() {
        return type;
    }

    /** The message type, which identifies what the request asks for. */
    public String getId() {
        return type;
    }

    /** What the caller keeps with the request (e.g. the screen it is for). */
    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    /** An order message (order requests say so). */
    public boolean isOrderMessage() {
        return false;
    }

    /** A request that is answered once: its callback goes after the reply. */
    public boolean isOneShot() {
        return false;
    }

    /** The key a reply to the request is matched by. */
    public String getRequestKey(String requestId) {
        return createRequestKey(requestId);
    }

    public String createRequestKey(String requestId) {
        return type + requestId;
    }

    /**
     * The fields in order (FixField or field nodes of app.tagging.FieldTags); callers may add to
     * the list.
     */
    public List getFields() {
        return fields;
    }

    /**
     * Appends a field: a FixField or a field node of app.tagging.FieldTags.
     */
    public void add(Object field) {
        if (field != null) {
            fields.add(field);
        }
    }

    public void addField(Object field) {
        add(field);
    }

    public void addTag(Object field) {
        add(field);
    }

    public void addToken(Object field) {
        add(field);
    }

    public void writeField(Object field) {
        add(field);
    }

    public void addFilter(Object field) {
        add(field);
    }

    public BaseRequest addEntry(app.tagging.ContractParser field) {
        add(field);
        return this;
    }

    /**
     * Replaces every field with the same tag by this one, or appends it.
     */
    public void set(Object field) {
        int tag = FixField.tagOf(field);
        int i = 0;
        for (Object f : fields) {
            if (field != null && FixField.tagOf(f) == tag) {
                fields.set(i, field);
                fields.removeIf(o -> o != field && FixField.tagOf(o) == tag);
                return;
            }
            i++;
        }
        remove(tag);
        add(field);
    }

    public void remove(int tag) {
        fields.removeIf(f -> FixField.tagOf(f) == tag);
    }

    /** The fields, in order (field nodes where the request was built of them). */
    public List getEntries() {
        return fields;
    }

    /** All values of the tag, in order. */
    public List findFields(app.tagging.FieldTags.FieldTagType tag) {
        List values = new ArrayList();
        for (Object f : fields) {
            if (FixField.tagOf(f) == tag.getTag()) {
                values.add(FixField.textOf(f));
            }
        }
        return values;
    }

    public Object findEntry(app.tagging.FieldTags.FieldTagType tag) {
        return findField(tag.getTag());
    }

    /** Puts the field in place of the one with its tag. */
    public void updateEntry(Object field) {
        set(field);
    }

    /** The text of the field at the position, or null past the end. */
    public String getTag(int index) {
        return index >= 0 && index < fields.size() ? FixField.textOf(fields.get(index)) : null;
    }

    public Object findField(int tag) {
        for (Object f : fields) {
            if (FixField.tagOf(f) == tag) {
                return f;
            }
        }
        return null;
    }

    /**
     * The first value of the tag, or null.
     */
    /** A request that the user may cancel while it runs; none by default. */
    public boolean isCancellable() {
        return false;
    }

    /** The legs of an order message; a plain request carries none (MessageWriter reads its leg rows). */
    public List getLegs() {
        return new ArrayList();
    }

    public String getFieldValue(int tag) {
        Object f = findField(tag);
        return f == null ? null : FixField.textOf(f);
    }

    /**
     * The tag given as decimal text; null when it isn't a number.
     */
    public String getFieldValue(String tag) {
        try {
            return getFieldValue(Integer.parseInt(tag));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String findValue(String tag) {
        return getFieldValue(tag);
    }

    /** The value a subscription message gives the tag (decimal text); requests give their field's. */
    public String valueFor(String fixTag) {
        return getFieldValue(fixTag);
    }

    /** Whether the message subscribes to data that keeps coming (a subscription message says so). */
    public boolean isSubscription() {
        return false;
    }

    public String getValue(String tag) {
        return getFieldValue(tag);
    }

    public String getText(int tag) {
        return getFieldValue(tag);
    }

    public FieldData toFieldData() {
        FieldData data = new FieldData();
        for (Object f : fields) {
            data.add(FixField.tagOf(f), FixField.textOf(f));
        }
        return data;
    }

    /**
     * Gives the request its id unless it has one; the reply repeats it.
     */
    public void initialize() {
        if (requestId == null) {
            requestId = nextRequestId.getAndIncrement();
        }
    }

    public void initHeader() {
        initialize();
    }

    public void initFields() {
        initialize();
    }

    public void prepareRequest() {
        initialize();
    }

    public void setSequenceNumber(long seqNum) {
        requestId = seqNum;
    }

    public void setRequestId(long id) {
        requestId = id;
    }

    public Long requestId() {
        return requestId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setTimeout(long millis) {
        timeout = millis;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Puts each field of the update in place of the fields with its tag. With onlyChanged TRUE a
     * change is reported only where the value differs; otherwise every field of the update is
     * reported. A null sink reports nothing.
     */
    public void merge(BaseRequest update, Boolean onlyChanged, FieldChanges changes) {
        Set<Integer> merged = new HashSet<>();
        for (Object f : update.fields) {
            int tag = FixField.tagOf(f);
            String value = FixField.textOf(f);
            String old = getFieldValue(tag);
            boolean differs = old == null ? value != null : !old.equals(value);
            if (merged.add(tag)) {
                set(f);
            } else {
                add(f);
            }
            if (changes != null && (differs || !Boolean.TRUE.equals(onlyChanged))) {
                changes.updateChange(tag, null, old, value);
            }
        }
    }

    /**
     * The message as it travels, without the frame: type first, then the request id if set, then
     * the fields.
     */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        new FixField(FixMessage.TYPE_TAG, type).writeTo(sb);
        if (requestId != null && findField(FixMessage.REQUEST_ID_TAG) == null) {
            new FixField(FixMessage.REQUEST_ID_TAG, String.valueOf(requestId)).writeTo(sb);
        }
        StringBuffer body = new StringBuffer();
        writeTo(body);
        return sb.append(body).toString();
    }

    /**
     * Writes the fields of the request: what appendHeader adds, those in the list, then what
     * appendTo adds. A request
     * that keeps its fields elsewhere overrides it.
     */
    public void writeTo(StringBuffer buffer) {
        appendHeader(buffer);
        StringBuilder sb = new StringBuilder();
        for (Object f : fields) {
            FixField.write(f, sb);
        }
        buffer.append(sb);
        appendTo(buffer);
    }

    /**
     * Where a request writes the fields that lead its message (before the list); none here.
     */
    public void appendHeader(StringBuffer buffer) {
    }

    /**
     * Where a request writes the fields it computes when it is sent; none here.
     */
    public void appendTo(StringBuffer buffer) {
    }

    /**
     * Makes the request ready to send: it gets its id.
     */
    public void build() {
        initialize();
    }

    @Override
    public byte[] getBytes() {
        return encode().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return encode().replace(FixMessage.SOH, '|');
    }
}
