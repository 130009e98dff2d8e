package ws;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import text.Log2;

public class StompRequestTest {

    @Test
    public void parsesASendFrameWithAMultiLineBodyAndAColonInAHeaderValue() {
        String body = "{\n  \"from\": \"20240101\",\n  \"to\": \"20240131\"\n}";
        StompRequest.SendRequest request = StompRequest.SendRequest.parse(
                "SEND\nid:1\nx-target:trades\ndestination:/snapshot\nx-time:10:30\n\n" + body + "\u0000", Log2.getLogger());

        assertEquals(body, request.getBody());
        assertEquals("10:30", request.getHeader("x-time"));
    }
}
