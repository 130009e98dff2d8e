/*
 * Checks isVersionAtMost, which compares the major number first and then the minor digits joined
 * into one number, so 10.3.1 reads as 10.31 and counts as at most 10.32.
 */
package build;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildVersionTest {

    @Test
    public void comparesMajorThenTheJoinedMinorDigits() {
        assertTrue(BuildVersion.isVersionAtMost("10.30", "10.31"));
        assertFalse(BuildVersion.isVersionAtMost("10.31", "10.30"));
        assertTrue(BuildVersion.isVersionAtMost("10.3.1", "10.32"));
        assertTrue(BuildVersion.isVersionAtMost("9.99", "10.0"));
        // Two equal strings count as at most each other.
        assertTrue(BuildVersion.isVersionAtMost("build 7", "build 7"));
    }
}
