/*
 * Checks that an encoded MessageHolder decodes through its String constructor into an equal
 * holder, even when values hold '&', '%' or DELIMITER, and that a holder using PLAIN_FORMAT writes
 * "k=v%" unchanged.
 */
package vb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageHolderTest {

    @Test
    public void escapedEntriesRoundTripWhateverTheyHold() {
        MessageHolder holder = new MessageHolder();
        holder.setString("url", "https://x/?a=1&b=50%");
        holder.setString("list", "a" + MessageHolder.DELIMITER + "b");
        holder.putInt(7, 3);
        holder.setBoolean("flag", true);

        MessageHolder copy = new MessageHolder(holder.encode());

        assertEquals(holder, copy);
        assertEquals(3, copy.getInt(7));
        assertTrue(copy.getBoolean("flag"));
        // A key that was never set gives the supplied default, 5.
        assertEquals(5, copy.getInt("missing", 5));
    }

    @Test
    public void plainFormatWritesTextsAsTheyAre() {
        MessageHolder plain = new MessageHolder() {
            @Override
            public MessageFormat2 getFormat() {
                return PLAIN_FORMAT;
            }
        };
        plain.put("k", "v%");
        assertEquals("k=v%", plain.encode());
    }
}
