package atws.shared.ui.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The up and down buttons of a value wheel go to the next multiple of the step.
 */
public class MarketDataSubscriberTest {

    @Test
    public void stepsGoToTheNextMultiple() {
        assertEquals(15, MarketDataSubscriber.adjustUp(12, 5, 5), 0);
        assertEquals(20, MarketDataSubscriber.adjustUp(15, 5, 5), 0);
        assertEquals(10, MarketDataSubscriber.adjustDown(12, 5, 5, false), 0);
        assertEquals(5, MarketDataSubscriber.adjustDown(10, 5, 5, false), 0);
        assertEquals(0.3, MarketDataSubscriber.adjustUp(0.2, 0.1, 0.1), 1e-9);
    }

    @Test
    public void wholeNumbersStayAtOneStepAtLeast() {
        assertEquals(5, MarketDataSubscriber.adjustDown(5, 5, 5, false), 0);
        assertEquals(0, MarketDataSubscriber.adjustDown(5, 5, 5, true), 0);
    }
}
