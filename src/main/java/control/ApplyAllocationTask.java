/*
 * Runnable that applies an incremental allocation message to the controller's current allocation
 * data and then refreshes the controller's listeners so they see the change.
 */
package control;

import messages.FixMessage;

public class ApplyAllocationTask implements Runnable {
    public final ControlLoginHandler handler;
    public final FixMessage message;

    public ApplyAllocationTask(ControlLoginHandler controlLoginHandler, FixMessage fixmessage) {
        handler = controlLoginHandler;
        message = fixmessage;
    }

    @Override
    public void run()
    {
        ConnectionController.getAllocationData(handler.controller).applyMessage(message);
        ConnectionController.refreshListeners(handler.controller);
    }
}
