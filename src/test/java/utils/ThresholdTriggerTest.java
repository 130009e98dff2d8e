/*
 * Checks that ThresholdTrigger runs its action exactly once on the third tick, resets its count to
 * zero, and stays silent for the next two ticks.
 */
package utils;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThresholdTriggerTest {

    @Test
    public void firesOnceWhenTheThresholdIsReachedThenCountsAgain() {
        AtomicInteger fired = new AtomicInteger();
        ThresholdTrigger trigger = new ThresholdTrigger(3, fired::incrementAndGet, 0);

        trigger.tick();
        trigger.tick();
        assertEquals(0, fired.get());
        trigger.tick();
        assertEquals(1, fired.get());
        // After firing, the count starts over from zero.
        assertEquals(0, trigger.getCount());

        trigger.tick();
        trigger.tick();
        assertEquals(1, fired.get());
    }
}
