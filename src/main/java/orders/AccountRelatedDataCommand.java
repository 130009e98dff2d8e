/*
 * Handles one account-related data reply. It parses the message's JSON into a key map and a cash
 * flag, parses the account field, and hands one AccountRelatedData with the request id to the
 * callback. An error is logged, passed to the callback and marks the command finished; having no
 * callback also counts as finished.
 */
package orders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import account.Account2;

import app.tagging.FieldTags;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import utils.JsonUtils;
import utils.Logger;

import subscription.BaseSubscriber;
import subscription.MessageDispatcher;
import subscription.QuoteCallback;

import messages.FixMessage;

public final class AccountRelatedDataCommand extends BaseSubscriber implements MessageDispatcher.Listener, QuoteCallback {
    public final AccountRelatedDataCallback callback;
    public final Logger logger;
    public boolean failed;

    public AccountRelatedDataCommand(AccountRelatedDataCallback callback) {
        this.callback = callback;
        this.logger = new Logger("AccountRelatedDataCommand");
    }

    @Override
    public boolean isFinished() {
        return this.failed || this.callback == null;
    }

    @Override
    public String getCommandName() {
        return "ACCOUNT_RELATED_DATA";
    }

    @Override
    public void onError(String error) {
        // A null error is passed on as an empty string to both the logger and the callback.
        this.logger.err(error == null ? "" : error);
        AccountRelatedDataCallback cb = this.callback;
        if (cb != null) {
            cb.onError(error == null ? "" : error);
        }

        this.failed = true;
    }

    @Override
    public void handleAccountRelatedData(FixMessage msg) {
        if (msg == null) {
            return;
        }

        String requestId = FieldTags.REQUEST_ID.read(msg.getFields());
        String json = FieldTags.JSON_DATA.read(msg.getFields());
        AccountRelatedInfo info = json != null ? JsonUtils.fromJson(json, AccountRelatedInfo.class) : null;
        List pairs;
        Map dataMap;
        if (info != null && (pairs = info.getAccountRelatedDataKeys()) != null) {
            Iterable iterable = (Iterable) pairs;
            // Sizes the map for the pair count, with a floor of 16: 30 pairs give mapCapacity 41,
            // while 5 pairs give 7, raised to 16.
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable, 10)), 16);
            dataMap = new LinkedHashMap<>(capacity);
            for (AccountRelatedDataPair pair : (Iterable<AccountRelatedDataPair>) iterable) {
                // Insertion order is kept, and a repeated key keeps its last value.
                dataMap.put(pair.getKey(), pair.getValue());
            }
        } else {
            dataMap = null;
        }

        String accountString = FieldTags.ACCOUNT.read(msg.getFields());
        Account2 account = accountString != null ? Account2.parse(accountString, null) : null;
        AccountRelatedDataCallback cb = this.callback;
        if (cb != null) {
            // The cash flag is null when no info was parsed, and the map is null then or when the
            // key list is absent.
            AccountRelatedData data = new AccountRelatedData(dataMap, info != null ? Boolean.valueOf(info.isCashAccount()) : null, account, FieldTags.RELATED_INFO.read(msg.getFields()), FieldTags.RELATED_STATUS.read(msg.getFields()), requestId);
            cb.onData(data);
        }
    }
}
