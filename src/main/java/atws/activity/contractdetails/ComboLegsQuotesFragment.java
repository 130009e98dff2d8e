/*
 * Quotes list for the legs of one combo, built from the fragment's arguments rather than from a
 * saved watchlist. createSubscription makes a ComboLegsSubscription and records the parent combo's
 * conidEx, which the subscription's ExpandedRowSubscription state receives. The subscription's
 * page tracker builds a single unsaved page of leg rows from the conid list in the arguments.
 * Subscribing and unsubscribing both push records to the connection controller, and the
 * subscription manager can block clicks on legs.
 */
package atws.activity.contractdetails;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.quotes.BaseRegularQuotesFragment;
import atws.activity.quotes.QuotesAdapter;
import atws.activity.quotes.QuotesSubscription2;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.SubscriptionDelegate;

import control.ConnectionController;
import control.Record;

import l10n.AppStrings;

import app.contracts.ConidExchange;

import app.quotes.QuotePage;
import app.quotes.QuoteRow;
import app.quotes.QuotesPageTracker;

import java.util.ArrayList;
import java.util.List;

public class ComboLegsQuotesFragment extends BaseRegularQuotesFragment<QuotesSubscription2> {
    private String m_parentConidEx;

    @Override
    public QuotesSubscription2 createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... extras) {
        // The key passed in is not used; the subscription gets a key from createSubscriptionKey
        // and the current layout type.
        ComboLegsSubscription subscription = new ComboLegsSubscription(createSubscriptionKey(), layoutType());
        m_parentConidEx = getArguments().getString("atws.activity.conidExchange");
        return (QuotesSubscription2) subscription;
    }

    @Override
    public String getTitle() {
        // The tracker only holds the page built in loadPages, so the title is the combo legs
        // string.
        return pageTracker().currentPage().getName();
    }

    public static String getParentConidEx(ComboLegsQuotesFragment fragment) {
        return fragment.m_parentConidEx;
    }

    @Override
    public void onListItemClick(int position, RecyclerView.Adapter adapter) {
        QuoteRow quote = (QuoteRow) ((QuotesAdapter) adapter).getRowAt(position);

        // The click goes through when the manager does not restrict leg clicks. When it does, only
        // rows whose getSize() is false are forwarded; for example, with the restriction on and
        // getSize() true, the click is dropped.
        if (!ConnectionController.getInstance().getSubscriptionManager().restrictsLegClicks() || !quote.getSize()) {
            super.onListItemClick(position, adapter);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Tabs are hidden on each resume; this screen only ever has the single page built in
        // loadPages.
        hideTabs();
    }

    public class ComboLegsSubscription extends QuotesSubscription2 {
        public ComboLegsSubscription(BaseSubscription.SubscriptionKey subscriptionKey, String layoutType) {
            super(subscriptionKey, layoutType);
        }

        @Override
        public SubscriptionDelegate createState() {
            return new ExpandedRowSubscription(this, m_parentConidEx);
        }

        @Override
        public void subscribeRecords(List records) {
            submitRecords(records);
        }

        @Override
        public void unsubscribeAll() {
            // Rows with no record are skipped. The remaining records go out through the same
            // sendRecordList call used by subscribeRecords.
            List<Record> records = new ArrayList<>(getRows().size());
            for (QuoteRow row : (List<QuoteRow>) getRows()) {
                Record rec = row.getRecord();
                if (rec != null) {
                    records.add(rec);
                }
            }
            submitRecords(records);

        }

        public final void submitRecords(List<Record> records) {
            ConnectionController.getInstance().sendRecordList(records);
        }

        @Override
        public QuotesPageTracker createPageTracker(String storageName) {
            return new QuotesPageTracker(storageName) {
                @Override
                public boolean addDefaultPage() {
                    // With no default page and no storing, the page list comes only from the
                    // launching intent's arguments.
                    return false;
                }

                @Override
                public boolean shouldStore() {
                    return false;
                }

                @Override
                public void loadPages() {
                    // The page is rebuilt on every load. A null conid list still adds one empty
                    // page.
                    QuotePage page = new QuotePage(AppStrings.getString(AppStrings.COMBO_LEGS), false, storageName);
                    ArrayList<String> conids = ComboLegsQuotesFragment.this.getArguments().getStringArrayList("atws.combo.contractdetails.legs.conids");
                    if (conids != null) {
                        for (String c : conids) {
                            addRowTo(page, getStorage().getItem(c));
                        }
                    }
                    getPages().add(page);
                }
            };
        }
    }
}
