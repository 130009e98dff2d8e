/*
 * Feeds PreloadWebViewClient a failed subresource request and then a telemetry message, and
 * collects each value its report callback receives in a list.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The login's preload of the homepage: an image of the page that fails to load leaves the report to the page's mount.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreloadWebViewClientTest {

    @Test
    public void aFailingImageDoesNotEndThePreload() {
        List<String> reports = new ArrayList<>();
        PreloadWebViewClient client = new PreloadWebViewClient(reports::add);
        // Only the request is given; the view and the error are null, and the request is an image
        // that is not for the main frame.
        client.onReceivedError(null, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://host/page/icon.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, null);
        // An error on a resource outside the main frame must not call the report callback.
        assertTrue("the preload ended at the image: " + reports, reports.isEmpty());
        // The web_app_telemetry message with data a=mounted ends the preload. The callback must
        // then have received exactly one report, and that report is null.
        client.sendJSON("{\"action\":\"web_app_telemetry\",\"data\":{\"a\":\"mounted\"}}");
        assertEquals(Collections.singletonList(null), reports);
    }
}
