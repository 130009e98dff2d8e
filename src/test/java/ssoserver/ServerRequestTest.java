/*
 * Checks ServerRequest's static SSO link list, which decides which urls count as SSO and which
 * action names fromLink knows, and that a request copied through newBuilder gets its own params
 * while the constant and its cacheability stay as they were.
 */
package ssoserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.links.LinkItem;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    /** The SSO links of the backend make urls SSO ones and name more actions; copies leave the constants alone. */
    @Test
    public void ssoLinksAndCopies() {
        // The link list is static, so it is cleared with null at the end to keep it from reaching
        // other tests.
        ServerRequest.setSsoLinks(Arrays.asList(new LinkItem("PORTAL", "Portal", "https://portal.test/sso", null, "SSO")));
        assertTrue(ServerRequest.isSsoUrl("https://portal.test/sso"));
        assertFalse(ServerRequest.isSsoUrl("https://other.test/"));
        // The link is found by its action name, and the request takes its url from it.
        ServerRequest portal = ServerRequest.fromLink("PORTAL", "My portal");
        assertEquals("https://portal.test/sso", portal.getUrl());
        // The service comes out "AM" although the link was given "SSO".
        assertEquals("AM", portal.getService());
        assertEquals("PORTAL", portal.getActionName());
        // An action name with no link gives null.
        assertNull(ServerRequest.fromLink("NONE", null));

        ServerRequest request = ServerRequest.RECURRING_INVESTMENT.newBuilder().params(Collections.singletonMap("accountId", "U1"));
        assertEquals("U1", request.params().get("accountId"));
        // Setting params on the copy leaves the constant's params empty.
        assertTrue(ServerRequest.RECURRING_INVESTMENT.params().isEmpty());
        assertTrue(ServerRequest.isCacheable(ServerRequest.RECURRING_INVESTMENT));
        // The constant is cacheable, while the copy carrying params is not.
        assertFalse(ServerRequest.isCacheable(request));
        ServerRequest.setSsoLinks(null);
        assertFalse(ServerRequest.isSsoUrl("https://portal.test/sso"));
    }
}
