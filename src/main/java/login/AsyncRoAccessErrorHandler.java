/*
 * Abstract base that gives three DebugFlags callbacks defaults: errors are only logged,
 * unrecognized messages are logged without their text, and getTimeout returns -1.
 */
package login;

import utils.Logger2;

public abstract class AsyncRoAccessErrorHandler implements DebugFlags {

    @Override
    public void showErrorMessage(String errorMsg) {
        Logger2.err("Async RO Access error:" + errorMsg);
    }

    @Override
    public void showUnrecognizedMessage(String message) {
        Logger2.err("Async RO Access error: message not recoginzed");
    }


    @Override
    public long getTimeout() {
        return -1;
    }
}
