package app.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import messages.BaseRequest;
import messages.FixField;

public class FieldTagsTest {

    @Test
    public void fieldsAreWrittenAndReadBackInTheKindOfTheirTag() {
        StringBuffer wire = new StringBuffer();
        FieldTags.ORDER_ID.append(wire, 42L);
        FieldTags.SYMBOL.appendText(wire, "IBM");
        FieldTags.SHORTABLE.append(wire, Boolean.TRUE);
        FieldTags.LIMIT_PRICE.append(wire, 12.0);
        FieldTags.EXCHANGE.append(wire, null);

        assertEquals(FieldTags.ORDER_ID.getTag() + "=42\u0001", wire.substring(0, wire.indexOf("\u0001") + 1));
        Long orderId = FieldTags.ORDER_ID.getValue(wire);
        assertEquals(Long.valueOf(42), orderId);
        assertEquals("IBM", FieldTags.SYMBOL.get(wire));
        assertEquals(Boolean.TRUE, FieldTags.SHORTABLE.get(wire));
        assertEquals("12", FieldTags.LIMIT_PRICE.getString(wire));
        assertFalse(FieldTags.EXCHANGE.isPresent(wire));
    }

    @Test
    public void requestFieldsAndReceivedFieldsAreFoundByTag() {
        BaseRequest request = new BaseRequest("t");
        request.addField(FieldTags.ROW_COUNT.create(7));
        request.addField(FieldTags.CONID_EXCHANGE.create("1@SMART"));
        Integer rows = FieldTags.ROW_COUNT.getTyped(request);
        assertEquals(Integer.valueOf(7), rows);
        assertEquals("1@SMART", FieldTags.CONID_EXCHANGE.read(request));

        FixField received = new FixField(FieldTags.MAX_VALUE.getTag(), "x");
        assertEquals(Integer.MAX_VALUE, FieldTags.MAX_VALUE.readInt(Arrays.asList(received)));
        assertNull(FieldTags.MAX_VALUE.readInteger(Arrays.asList(received)));
        assertSame(FieldTags.SYMBOL, FieldTags.byTag(FieldTags.SYMBOL.getTag()));
        assertNull(FieldTags.getStringField(FieldTags.ORDER_ID.getTag()));
    }

    @Test
    public void parsedFieldKeepsTextAndTypedValue() {
        ValueFieldNode node = FieldTags.SIDE.parse("S");
        assertEquals(Character.valueOf('S'), node.getValue());
        assertEquals("S", node.getText());
        assertTrue(ContractParser.parseBoolean("Y"));
        assertEquals("0", ContractParser.booleanToString(false));
        assertNull(ContractParser.parseBool(""));
    }
}
