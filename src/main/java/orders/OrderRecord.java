/*
 * Builds an order record either from the tagged fields of a FIX message or from explicit values,
 * and writes its key fields back out through a MessageWriter. The message constructor reads each
 * tagged field and splits the list fields (key names, values, extra and detail values) on the
 * shared list separator into the public lists. It then wraps the key names, the first value and
 * the label in a TableModel and registers the key names with SubscriptionKeys. The getters return
 * the record's own lists, so callers that change them change the record.
 */
package orders;

import com.connection.fix.FixUtils;

import control.SubscriptionKeys;

import java.util.ArrayList;
import java.util.List;

import messages.FixMessage;

import app.tagging.FieldTags;

import utils.StringList;
import utils.StringUtils;

public class OrderRecord {
    public static final String LIST_SEPARATOR = FixUtils.LIST_SEPARATOR;

    public final List detailValues = new ArrayList();

    public final List keys = new ArrayList();
    public final List values = new ArrayList();
    public final List extraValues = new ArrayList();
    public final String orderKey;
    public final Long timestamp;
    public final TableModel keyFields;
    public int mode;
    public final String label;
    public boolean active;


    public OrderRecord(FixMessage message) {
        orderKey = FieldTags.ORDER_KEY.read(message.getFields());
        timestamp = FieldTags.TIMESTAMP.readValue(message.getFields());
        active = FieldTags.ACTIVE.readValue(message.getFields());
        String modeText = FieldTags.MODE.read(message.getFields());
        // Mode stays 0 when the message has no mode text; text that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        if (!text.StringUtils.isEmpty(modeText)) {
            mode = Integer.parseInt(modeText);
        }
        String keyFieldNames = FieldTags.KEY_FIELDS.read(message.getFields());
        keys.addAll(StringUtils.split(keyFieldNames, LIST_SEPARATOR));
        values.addAll(StringUtils.split(FieldTags.VALUES.read(message.getFields()), FixUtils.LIST_SEPARATOR));
        String extraValues = FieldTags.EXTRA_VALUES.read(message.getFields());
        // Extra values are optional: without the field the list stays empty.
        if (extraValues != null) {
            this.extraValues.addAll(StringUtils.split(extraValues, FixUtils.LIST_SEPARATOR));
        }

        String detailValues = FieldTags.DETAIL_VALUES.read(message.getFields());
        // Detail values are skipped when missing or empty, which leaves the list empty.
        if (!text.StringUtils.isEmpty(detailValues)) {
            this.detailValues.addAll(StringUtils.split(detailValues, FixUtils.LIST_SEPARATOR));
        }
        label = FieldTags.LABEL.read(message.getFields());
        // Only the first value goes to the table model, and null when there are none, so a message
        // without values cannot cause an index error.
        keyFields = new TableModel(keyFieldNames, values.isEmpty() ? null : (String) values.get(0), label);
        SubscriptionKeys.addAllKeys(keys);
    }

    /**
     * Builds a record without a message: the lists stay empty, label is null, active is false and
     * nothing is registered with SubscriptionKeys.
     */
    public OrderRecord(String orderKey, Long timestamp, String keyFields, int mode) {

        this.orderKey = orderKey;
        this.timestamp = timestamp;
        this.keyFields = new TableModel(keyFields);
        this.mode = mode;
        this.label = null;

    }

    /**
     * Packs the two switches into bits: showPnl sets 2 and redRed sets 1, so both give 3, only
     * showPnl gives 2 and neither gives 0.
     */
    public static int buildFlags(boolean showPnl, boolean redRed) {
        int result = 0;
        if (showPnl) {
            result |= 2;
        }
        if (redRed) {
            result |= 1;
        }
        return result;
    }

    /**
     * Each of the three fields is written only when its text is non-empty, in the order key
     * fields, values, label.
     */
    public static void writeFields(MessageWriter writer, TableModel keyFields) {
        final String FS1 = keyFields.getKeyFields();
        if (text.StringUtils.isNotEmpty(FS1)) {
            writer.writeField(FieldTags.KEY_FIELDS.toField(FS1));
        }
        final String FS = keyFields.getValues();
        if (text.StringUtils.isNotEmpty(FS)) {
            writer.writeField(FieldTags.VALUES.toField(FS));
        }
        final String FS2 = keyFields.getLabel();
        if (text.StringUtils.isNotEmpty(FS2)) {
            writer.writeField(FieldTags.LABEL.toField(FS2));
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Splits the table model's label on ";", not on the list separator the message fields use.
     */
    public StringList getJoinedFields() {
        return StringUtils.splitToStringList(keyFields.getLabel(), ";");
    }

    public boolean hasLabel() {
        return StringUtils.isNotEmpty(label);
    }

    public List getExtraValues() {
        return extraValues;
    }

    public List getKeys() {
        return keys;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public List getValues() {
        return values;
    }

    /**
     * Order key, timestamp and mode are always written; the key fields follow only when a table
     * model is present.
     */
    public void writeTo(MessageWriter writer) {
        writer.writeField(FieldTags.ORDER_KEY.toField(orderKey));
        writer.writeField(FieldTags.TIMESTAMP.toValueField(timestamp));
        writer.writeField(FieldTags.MODE.toField(mode));
        if (keyFields != null) {
            writeFields(writer, keyFields);
        }
    }

    public List getDetailValues() {
        return detailValues;
    }
}
