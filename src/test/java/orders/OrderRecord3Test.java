/*
 * Builds OrderRecord3 rows from order messages and checks the status as raw id and as display
 * text, the symbol, side and precision, and what an unknown status or missing field turns into.
 */
package orders;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tagging.FieldTags;
import messages.BaseRequest;

@RunWith(RobolectricTestRunner.class)
public class OrderRecord3Test {

    private static OrderRecord3 order(Object... tagsAndValues) {
        BaseRequest message = new BaseRequest("o");
        message.add(FieldTags.DERIVED_KEY.create("7"));
        // The arguments alternate tag and value and are read two at a time, so an odd count would
        // index past the end.
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            message.add(((FieldTags.FieldTagType) tagsAndValues[i]).create(tagsAndValues[i + 1]));
        }
        return new OrderRecord3(message);
    }

    @Test
    public void anOrderRowShowsTheStatusAsTheUserReadsItAndTheOrdersOwnFields() {
        OrderRecord3 working = order(FieldTags.ORDER_STATUS, "PreSubmitted", FieldTags.SYMBOL, "IBM", FieldTags.SIDE, "S",
                FieldTags.DECIMALS, "2");
        assertEquals("PreSubmitted", working.statusId());
        // The display text differs from the raw id, adding a hyphen for this status.
        assertEquals("Pre-Submitted", working.statusText());
        assertEquals("IBM", working.getSymbol());
        assertEquals(Character.valueOf('S'), working.getSide());
        assertEquals(2, working.getPrecision());

        OrderRecord3 odd = order(FieldTags.ORDER_STATUS, "Queued");
        // A status with no known display text is shown unchanged.
        assertEquals("Queued", odd.statusText());
        // Without a DECIMALS field the precision is Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, odd.getPrecision());
        // The id string is "0" even though the message carries DERIVED_KEY "7".
        assertEquals("0", odd.getIdString());
    }
}
