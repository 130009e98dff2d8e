package fyi;

import java.util.List;

import text.Logger;

/**
 * A reply listener that logs failures to the caller's logger; the caller takes the list.
 */
public abstract class FyiCallback implements ActiveConfigListener {

    private final Logger m_logger;

    public FyiCallback(Logger logger) {
        m_logger = logger;
    }

    @Override
    public abstract void onResult(int requestId, List items);

    @Override
    public void onError(String errorMsg) {
        if (m_logger != null) {
            m_logger.err("FYI request failed: " + errorMsg);
        }
    }
}
