package control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contracts.ConidExchange;
import app.tagging.FieldTags;
import messages.FixMessage;

@RunWith(RobolectricTestRunner.class)
public class RecordUpdateTest {

    /** Market data finds its record by SERVER_ID; the record merges it and tells its listeners. */
    @Test
    public void marketDataReachesTheRecordOfItsServerId() throws Exception {
        ConnectionController controller = ConnectionController.getInstance();
        Record ibm = controller.createRecord(new ConidExchange("8314@SMART"));
        Record other = controller.createRecord(new ConidExchange("265598@SMART"));
        List<MktDataChangesSet> heard = new CopyOnWriteArrayList<>();
        ibm.addListener(new RecordListener() {
            @Override
            public void onRecordUpdated(Record record, MktDataChangesSet changes) {
                heard.add(changes);
            }
        }, false);

        controller.onMessage(FixMessage.parse("8000=M\u0001" + FieldTags.SERVER_ID.getTag() + "=" + ibm.getServerId() + "\u0001"
                + FieldTags.LAST_PRICE.getTag() + "=125.5\u0001" + FieldTags.SYMBOL.getTag() + "=STK\u0001"));

        assertEquals("125.5", ibm.lastPrice());
        assertEquals("STK", ibm.getSecType());
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).hasPendingChange(app.marketdata.MarketDataField.SYMBOL));
        assertNull(other.lastPrice());
        assertEquals(ibm, controller.createRecordWithSession(new ConidExchange("8314@SMART"), null, null));
    }
}
