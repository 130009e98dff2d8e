package rollover;

import android.app.Activity;

import app.contracts.ConidExchange;
import app.contracts.ContractRollReply;
import app.contracts.PromptMessage;
import app.marketdata.DataSink;
import app.marketdata.PendingQueue;
import app.navigation.DialogFactory;

import atws.shared.activity.quotes.QuotePageType;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;

import contracts.QuotePersistentItem;

import java.util.ArrayList;
import java.util.List;

import utils.Logger2;
import utils.QuoteList;

/**
 * The backend's futures rolls of the session (ConnectionController "RL"): collected until the batch ends; then, where the
 * user lets futures roll (AppConfig FUTURE_ROLL), the rolled contracts of the watchlists are replaced by their next ones,
 * and the rolls are told in the futures roll prompt (dialog 60, FutureRollDialog, from the PendingQueue).
 */
public class RolloverProcessor implements DataSink {
    private static final int FUTURE_ROLL_DIALOG = 60;

    private final List<ContractRollReply> m_rolls = new ArrayList<>();

    @Override
    public synchronized void onData(ContractRollReply reply) {
        m_rolls.add(reply);
    }

    @Override
    public void onEnd() {
        List<ContractRollReply> rolls;
        synchronized (this) {
            rolls = new ArrayList<>(m_rolls);
            m_rolls.clear();
        }
        if (rolls.isEmpty() || !AppConfig.instance.isFutureRoll()) {
            return;
        }
        rollWatchlists(rolls);

        StringBuilder text = new StringBuilder();
        for (ContractRollReply roll : rolls) {
            if (text.length() > 0) {
                text.append("<br/>");
            }
            text.append(roll.getCompanyName() != null ? roll.getCompanyName() : roll.getConidexOld());
            if (roll.getDescription() != null) {
                text.append(": ").append(roll.getDescription());
            }
        }
        PendingQueue.getInstance().enqueue(new PromptMessage(null, null, null, text.toString(), null));
        final Activity activity = DialogFactory.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.showDialog(FUTURE_ROLL_DIALOG));
        }
    }

    /** Each watchlist row of a rolled contract gets the contract it rolled to; the pages are saved when one changed. */
    private static void rollWatchlists(List<ContractRollReply> rolls) {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage == null || storage.quotePages() == null) {
            return;
        }
        boolean changed = false;
        for (Object item : storage.quotePages()) {
            QuotePagePersistentItem page = (QuotePagePersistentItem) item;
            if (page.type() != QuotePageType.WATCHLIST || page.getRows() == null) {
                continue;
            }
            QuoteList rows = page.getRows();
            for (int i = 0; i < rows.size(); i++) {
                QuotePersistentItem row = (QuotePersistentItem) rows.get(i);
                for (ContractRollReply roll : rolls) {
                    if (roll.getConidexOld() != null && new ConidExchange(roll.getConidexOld()).equals(row.getConIdEx())) {
                        rows.set(i, new QuotePersistentItem(new ConidExchange(roll.getConidex())));
                        changed = true;
                        break;
                    }
                }
            }
        }
        if (changed) {
            Logger2.log("RolloverProcessor: watchlists rolled to the next contracts");
            storage.saveQuotePages(storage.quotePages(), null);
        }
    }
}
