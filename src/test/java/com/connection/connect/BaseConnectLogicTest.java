/*
 * Checks how BaseConnectLogic picks a host. A redirect set on it wins for any connection type
 * until refresh(), after which the "backend" system property decides again. It also checks how
 * host:port text is parsed, given a default port, or refused.
 */
package com.connection.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseConnectLogicTest {

    /** The backend's redirect wins until refresh; otherwise the "backend" setting decides. */
    @Test
    public void hostComesFromRedirectElseFromTheSetting() {
        // The property is process-wide, so its old value is kept and restored in finally, or
        // cleared if it was unset.
        String old = System.getProperty("backend");
        System.setProperty("backend", "localhost:4999");
        try {
            BaseConnectLogic logic = new BaseConnectLogic(false, false, text.Log2.getLogger());
            assertEquals("localhost:4999", logic.currentHost(ConnectionType.MAIN));
            logic.setRedirectHost("other:5001");
            // The redirect answers PAID as well as MAIN, so it is not tied to one connection type.
            assertEquals("other:5001", logic.currentHost(ConnectionType.PAID));
            logic.refresh();
            assertEquals("localhost:4999", logic.currentHost(ConnectionType.DEMO));
        } finally {
            if (old == null) {
                System.clearProperty("backend");
            } else {
                System.setProperty("backend", old);
            }
        }
    }

    @Test
    public void hostPortIsParsedOrRefused() {
        // Without a port, parsing gives 4001; with "gw:12" the host is the text before the colon.
        assertEquals(4001, BaseConnectLogic.parseHostPort("gw").getPort());
        assertEquals("gw", BaseConnectLogic.parseHostPort("gw:12").getHost());
        // Blank text yields null rather than a host.
        assertNull(BaseConnectLogic.parseHostPort(" "));
        // 99999 exceeds 65535, the largest TCP port, and isHostValid reports false.
        assertFalse(new BaseConnectLogic(false, false, text.Log2.getLogger()).isHostValid("gw:99999"));
        try {
            // A non-numeric port throws NumberFormatException instead of giving null.
            BaseConnectLogic.parseHostPort("gw:x");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
