/*
 * Tests BaseSubscription through Counting, which only counts its subscribe, unsubscribe and
 * destroy callbacks. Subscriptions register under their key, and findByKey finds them by an equal
 * key. Resume and pause drive subscribing, ignoreSubscribeRequest skips one resume, and destroy
 * runs once and drops the key. A new subscription under the same key destroys the old one, and
 * destroying a parent ends its kept children. Because the lookup is reached statically, each test
 * ends by destroying what it created.
 */
package atws.shared.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseSubscriptionTest {

    /**
     * The counters are read only by the assertions; the overrides do nothing else.
     */
    static class Counting extends BaseSubscription {
        int subscribed;
        int unsubscribed;
        int destroyed;

        Counting(SubscriptionKey key) {
            super(key);
        }

        @Override
        public void onSubscribe() {
            subscribed++;
        }

        @Override
        public void onUnsubscribe() {
            unsubscribed++;
        }

        @Override
        public void onDestroy(android.app.Activity activity) {
            destroyed++;
        }
    }

    @Test
    public void subscriptionFollowsTheScreenAndOutlivesItUntilDestroyed() {
        BaseSubscription.SubscriptionKey key = new BaseSubscription.SubscriptionKey("Screen", 7);
        Counting s = new Counting(key);
        // A new key with the same name and number finds s, so keys match by value rather than
        // identity; number 8 finds nothing.
        assertSame(s, BaseSubscription.findByKey(new BaseSubscription.SubscriptionKey("Screen", 7)));
        assertNull(BaseSubscription.findByKey(new BaseSubscription.SubscriptionKey("Screen", 8)));

        s.onResume();
        // A second resume while already subscribed does not subscribe again, so the count stays 1.
        s.onResume();
        assertTrue(s.isSubscribed());
        assertTrue(s.isActive());
        assertEquals(1, s.subscribed);
        s.onPause();
        assertFalse(s.isSubscribed());
        assertEquals(1, s.unsubscribed);

        // a re-created screen finds the same subscription and subscribes it again
        s.onResume();
        assertEquals(2, s.subscribed);
        // resubscribe unsubscribes and then subscribes again: unsubscribed goes from 1 to 2 and
        // subscribed from 2 to 3.
        s.resubscribe();
        assertEquals(2, s.unsubscribed);
        assertEquals(3, s.subscribed);

        s.onPause();
        // The ignore flag swallows only the next resume; the resume after the following pause
        // subscribes again.
        s.ignoreSubscribeRequest();
        s.onResume();
        assertFalse(s.isSubscribed());
        s.onPause();
        s.onResume();
        assertTrue(s.isSubscribed());

        s.destroy();
        // The second destroy does nothing, so onDestroy runs once. Afterwards even a resume no
        // longer subscribes.
        s.destroy();
        assertEquals(1, s.destroyed);
        assertFalse(s.isSubscribed());
        assertNull(BaseSubscription.findByKey(key));
        s.onResume();
        assertFalse(s.isSubscribed());
    }

    @Test
    public void aNewSubscriptionUnderTheSameKeyReplacesTheOldOne() {
        BaseSubscription.SubscriptionKey key = new BaseSubscription.SubscriptionKey("Other");
        Counting first = new Counting(key);
        Counting second = new Counting(key);
        assertSame(second, BaseSubscription.findByKey(key));
        assertTrue(first.isDestroyed());
        second.destroy();
    }

    @Test
    public void destroyingTheScreenSubscriptionEndsItsKeptChildren() {
        Counting parent = new Counting(new BaseSubscription.SubscriptionKey("Parent"));
        // The child's key is built on the parent's key.
        Counting child = new Counting(new BaseSubscription.SubscriptionKey("Child", parent.key()));
        parent.addChildSubscription(child);
        // Adding the same child twice keeps a single entry.
        parent.addChildSubscription(child);
        assertEquals(1, parent.childSubscriptions().size());
        child.onResume();
        parent.destroy();
        assertTrue(child.isDestroyed());
        // The child was subscribed by its resume, so destroying the parent unsubscribes it once
        // and destroys it, and the parent's child list ends up empty.
        assertEquals(1, child.unsubscribed);
        assertTrue(parent.childSubscriptions().isEmpty());
    }
}
