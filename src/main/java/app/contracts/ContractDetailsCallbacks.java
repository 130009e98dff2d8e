package app.contracts;

import callbacks.BaseDetailsCallbacks;

import messages.FixMessage;

import org.json.JSONObject;

import strings.AppStrings;

/**
 * This adapts detail callbacks to Listener. Status text and the no-data case both arrive through
 * onMessage.
 */
public class ContractDetailsCallbacks extends BaseDetailsCallbacks {
    public final Listener listener;
    
    public ContractDetailsCallbacks(final Listener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onStatus(final String message) {
        this.listener.onMessage(message);
    }
    
    @Override
    public void onNoData() {
        this.listener.onMessage(AppStrings.get(AppStrings.NO_DETAILS_MESSAGE));
    }
    
    @Override
    public void onDetails(final JSONObject jsonObject, final FixMessage fixMessage) {
        this.listener.onDetailsReceived(jsonObject, fixMessage);
    }
    
    public interface Listener
    {
        void onMessage(final String message);
        
        void onDetailsReceived(final JSONObject details, final FixMessage fixMessage);
    }
}
