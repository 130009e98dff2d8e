/*
 * Checks ConfigParams, which keeps typed settings in insertion order, and ConfigDispatcher. The
 * dispatcher hands params to a sender set through a static setter, then runs the follow-up when
 * that sender calls back; with no sender, it runs the follow-up at once. tearDown clears the
 * sender after each test so it does not carry into the next.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigDispatcherTest {

    @After
    public void tearDown() {
        ConfigDispatcher.setSender(null);
    }

    @Test
    public void paramsKeepOrderAndTypes() {
        // Keys come back in insertion order, so "fxp" precedes "ipv".
        ConfigParams params = new ConfigParams().putBoolean("fxp", true).putString("ipv", "b");
        assertEquals("[fxp, ipv]", params.keys().toString());
        assertTrue(params.getBoolean("fxp"));
        assertEquals("b", params.getString("ipv"));
        // A key never put reports false.
        assertFalse(params.has("pfxo"));
    }

    @Test
    public void followUpRunsAfterTheAnswer() {
        AtomicReference<Runnable> pending = new AtomicReference<>();
        AtomicReference<ConfigParams> sent = new AtomicReference<>();
        // The sender keeps the callback instead of calling it, so the test decides when the answer
        // arrives.
        ConfigDispatcher.setSender((params, onDone) -> {
            sent.set(params);
            pending.set(onDone);
        });
        AtomicInteger runs = new AtomicInteger();
        ConfigParams params = new ConfigParams().putBoolean("c", false);
        ConfigDispatcher.dispatch(params, runs::incrementAndGet);
        // The very params object passed to dispatch reaches the sender.
        assertSame(params, sent.get());
        // Nothing has run yet: with a sender set, dispatch leaves the follow-up to the sender's
        // callback.
        assertEquals(0, runs.get());
        pending.get().run();
        assertEquals(1, runs.get());
    }

    @Test
    public void withoutSenderTheFollowUpRunsAtOnce() {
        AtomicInteger runs = new AtomicInteger();
        // With no sender set, since tearDown resets it after each test, dispatch calls the
        // follow-up right away.
        ConfigDispatcher.dispatch(new ConfigParams().putString("ct", "d"), runs::incrementAndGet);
        assertEquals(1, runs.get());
    }
}
