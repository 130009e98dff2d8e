/*
 * Feeds parsed messages to a BaseCommand subclass that records what reaches reject, onResult and
 * fail. A reply's fields are collected per tag into values, a reply with an ERROR field becomes a
 * rejection, and a timeout becomes a "timeout" failure.
 */
package command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import app.tagging.FieldTags;
import messages.FixMessage;

public class BaseCommandTest {

    /** Keeps what the command was handed. */
    static class Recorder extends BaseCommand {
        String rejection;
        String failure;
        /**
         * Raw map from each tag to the list of its values.
         */
        Map values;

        @Override
        public void reject(String rejection, FixMessage request) {
            this.rejection = rejection;
        }

        @Override
        public void onResult(Map tagToValueList, FixMessage request) {
            values = tagToValueList;
        }

        @Override
        public void fail(String status) {
            failure = status;
        }
    }

    /**
     * Builds one field ending in SOH; for example, (5, "x") gives "5=x" followed by SOH.
     */
    private static String field(int tag, String value) {
        return tag + "=" + value + FixMessage.SOH;
    }

    @Test
    public void aReplyGoesToItsValuesTagByTagOrToTheRejectionItCarries() throws Exception {
        Recorder links = new Recorder();
        // Two LABEL fields in one message collect into one list for that tag, in message order.
        links.onMessage(FixMessage.parse(field(FixMessage.TYPE_TAG, "L") + field(FieldTags.LABEL.tag(), "News")
                + field(FieldTags.LABEL.tag(), "Help") + field(FieldTags.URL.tag(), "https://h")));
        assertEquals(Arrays.asList("News", "Help"), links.values.get(FieldTags.LABEL.tag()));
        assertNull(links.rejection);

        Recorder refused = new Recorder();
        // With ERROR present, reject gets its text and onResult is not called.
        refused.onMessage(FixMessage.parse(field(FixMessage.TYPE_TAG, "L") + field(FieldTags.ERROR.tag(), "no access")));
        assertEquals("no access", refused.rejection);
        assertNull(refused.values);

        Recorder dropped = new Recorder();
        // onTimeout reports through fail with the text "timeout".
        dropped.onTimeout();
        assertEquals("timeout", dropped.failure);
    }
}
