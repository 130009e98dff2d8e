/*
 * Tests the parameter object that configures a web app screen: it must survive a round trip
 * through a Bundle written to a Parcel, as when it travels in an intent, and startUrl, mergeFrom
 * and clone must combine its values as shown.
 */
package atws.shared.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebAppParamsTest {

    @Test
    public void paramsSurviveTheIntentThatOpensTheWebApp() {
        // One instance carries a url, a title, a list, a numeric value, an option flag and sub
        // params, so the round trip covers each kind of field.
        WebAppParams p = new WebAppParams().withUrl("https://host/app").withTitle("Title").withList(Collections.singletonList("cat"))
                .put("conid", 265598).addOption(WebAppOption.hideToolbar).setSubParams("disclosure", new WebAppParams().setUrl("d"));
        p.setSkipSso(true);
        Bundle b = new Bundle();
        b.putParcelable(WebAppParams.EXTRA_KEY, p);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back with the class's own loader forces
        // real serialisation, so the object read back is not the same instance.
        b.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(WebAppParams.class.getClassLoader());
        WebAppParams q = read.getParcelable(WebAppParams.EXTRA_KEY);
        assertEquals("https://host/app", q.getUrl());
        assertEquals("Title", q.getTitle());
        // A number put in comes back as its string: 265598 reads as "265598".
        assertEquals("265598", q.get("conid"));
        assertEquals(Collections.singletonList("cat"), q.list());
        assertTrue(WebAppOption.containsFlag(WebAppOption.hideToolbar, q.getOptions()));
        assertEquals("d", q.getSubParams("disclosure").getUrl());
        assertTrue(q.hasSsoSkip());
        // The Parcel goes back to the platform pool once all reads are done.
        parcel.recycle();
    }

    @Test
    public void startUrlCarriesTheParametersAndMergeKeepsOwnValues() {
        WebAppParams p = new WebAppParams().setRelativeUrl("news").put("q", "a b");
        // The space in "a b" is percent-encoded as %20; url params set later come before the put
        // values in the query.
        assertEquals("news?q=a%20b", p.startUrl());
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("x", "1");
        p.setUrlParams(urlParams);
        assertEquals("news?x=1&q=a%20b", p.startUrl());

        WebAppParams base = new WebAppParams().setTitle("Base").setUrl("https://base").put("q", "other").put("lang", "en");
        base.setSubParams("disclosure", new WebAppParams().setUrl("d"));
        // mergeFrom fills only what p lacks: the title, url, sub params and lang come from base,
        // while p keeps its own q.
        p.mergeFrom(base);
        assertEquals("d", p.getSubParams("disclosure").getUrl());
        assertEquals("Base", p.getTitle());
        assertEquals("https://base", p.getUrl());
        assertEquals("a b", p.get("q"));
        assertEquals("en", p.get("lang"));

        // The clone has its own values, so putting into the copy leaves p's q at "a b".
        WebAppParams copy = p.clone();
        copy.put("q", "changed");
        assertEquals("a b", p.get("q"));
        // With no url set, startUrl returns null.
        assertNull(new WebAppParams().startUrl());
    }
}
