package messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import app.tagging.FieldTags;

public class FixMessageTest {

    @Test
    public void requestIsReadBackAsSent() throws Exception {
        BaseRequest request = new BaseRequest("pi");
        request.setRequestId(42);
        request.add(FieldTags.ACCOUNT_ID.create("U123"));
        request.add(FieldTags.SERVER_ID.create("a=b"));

        FixMessage reply = FixMessage.parse(request.encode());

        assertEquals("pi", reply.getType());
        assertEquals(Long.valueOf(42), reply.getRequestId());
        assertEquals("U123", reply.getAccountId());
        assertEquals("a=b", FieldTags.SERVER_ID.getString(reply.getFields()));
    }

    @Test
    public void unreadableFieldFailsTheMessage() {
        try {
            FixMessage.parse("8000=A\u0001x=1\u0001");
            fail();
        } catch (InvalidDataException expected) {
        }
        try {
            FixMessage.parse("1=A\u0001");
            fail("no type");
        } catch (InvalidDataException expected) {
        }
    }

    @Test
    public void mergeReportsOnlyChangedValues() {
        BaseRequest record = new BaseRequest("i");
        record.add(new FixField(5, "1"));
        BaseRequest update = new BaseRequest("i");
        update.add(new FixField(5, "1"));
        update.add(new FixField(6, "2"));
        List<Integer> changes = new java.util.ArrayList<>();

        record.merge(update, Boolean.TRUE, (tag, parent, oldValue, newValue) -> changes.add(tag));

        assertEquals(java.util.Arrays.asList(6), changes);
        assertEquals("2", record.getFieldValue(6));
        assertEquals(2, record.getFields().size());

        BaseRequest rows = new BaseRequest("i");
        rows.add(new FixField(7, "A"));
        rows.add(new FixField(7, "B"));
        record.merge(rows, Boolean.TRUE, null);
        assertEquals(4, record.getFields().size());
    }

    @Test
    public void repeatedStartTagOpensTheNextSection() throws Exception {
        FixMessage m = FixMessage.parse("8000=c\u00019=lead\u00017=A\u00011=x\u00017=B\u00011=y\u0001");

        List sections = FieldDataFactory.splitSections(new int[]{7, 1}, m.getTags(), false);

        assertEquals(2, sections.size());
        assertEquals("B", ((FixField) ((List) sections.get(1)).get(0)).getValue());
        assertNull(FieldDataFactory.getValues(99, m.getFields()));
    }
}
