/*
 * Checks that PartitionFlags joins its flags with colons, keeps each once in the order added, and
 * that the shared EMPTY set refuses changes.
 */
package portfolio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PartitionFlagsTest {

    @Test
    public void buildsTheRequestedFieldsOnceEachInTheOrderAdded() {
        PartitionFlags flags = new PartitionFlags("fp", "p");
        flags.add("p");
        flags.add("mv");
        flags.add("");
        // "p" was given to the constructor, so adding it again is ignored, and the empty flag is
        // dropped.
        assertEquals("fp:p:mv", flags.build());
        assertEquals("", new PartitionFlags().build());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void theSharedEmptySetCannotChange() {
        // Adding to EMPTY must throw UnsupportedOperationException.
        PartitionFlags.EMPTY.add("p");
    }
}
