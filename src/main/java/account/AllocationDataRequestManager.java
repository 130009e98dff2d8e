package account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.tagging.FieldTags;
import control.ConnectionController;
import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;

/**
 * Asks the backend for more allocation data ("al" messages with the kind in REQUEST_TYPE and,
 * for sub-allocations, the account in ACCOUNT_ID). The reply's accounts join the holder (those of
 * SUB_ACCOUNTS and SUB_MODELS under their account); then the listener that asked runs, unless it
 * was removed meanwhile, and the callback hears whether the request succeeded.
 */
public class AllocationDataRequestManager {

    public enum RequestType {
        GLOBAL_MODELS, GROUPS_PROFILES, SUB_ACCOUNTS, SUB_MODELS
    }

    /** Hears the end of a request. */
    public interface RequestCallback {
        void onComplete(boolean success);
    }

    public final AllocationDataHolder holder;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    public AllocationDataRequestManager(AllocationDataHolder holder) {
        this.holder = holder;
    }

    public void request(RequestType type, Account account) {
        request(type, account, null, null);
    }

    public void request(RequestType type, Account account, Runnable listener) {
        request(type, account, listener, null);
    }

    public void request(final RequestType type, final Account account, final Runnable listener, final RequestCallback callback) {
        if (listener != null) {
            listeners.add(listener);
        }
        BaseRequest request = new BaseRequest("al");
        request.initialize();
        request.add(FieldTags.REQUEST_TYPE.create(type.name()));
        if (account != null) {
            request.add(FieldTags.ACCOUNT_ID.create(account.getId()));
        }
        ConnectionController.getInstance().sendMessage(request, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                if (account != null && (type == RequestType.SUB_ACCOUNTS || type == RequestType.SUB_MODELS)) {
                    holder.putSubAllocations(account, message, type == RequestType.SUB_MODELS);
                } else {
                    holder.applyMessage(message);
                }
                if (listener != null && listeners.remove(listener)) {
                    listener.run();
                }
                if (callback != null) {
                    callback.onComplete(true);
                }
            }

            @Override
            public void onFail(String reason) {
                listeners.remove(listener);
                if (callback != null) {
                    callback.onComplete(false);
                }
            }
        });
    }

    /** The listener no longer runs when its request ends. */
    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public void removeRequest(Runnable listener) {
        removeListener(listener);
    }
}
