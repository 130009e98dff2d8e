/*
 * A quotes subscription whose page tracker never stores and loads no pages. restoreFromBundle
 * fills the current page from a bundle's page name and contract parcelables, starting white logo
 * loads first when the bundle asks for logos. When a row removal leaves only auxiliary rows, the
 * host, if it is either predefined-quotes fragment type, is told that all quotes are invalidated.
 */
package atws.activity.quotes;

import android.os.Bundle;
import android.os.Parcelable;

import atws.activity.base.ActivityHost;
import atws.impact.quotes.ImpactQuotesPredefinedFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.logos.CompanyLogoLoader;
import contracts.QuotePersistentItem;
import app.quotes.QuotePage;
import app.quotes.QuoteRow;
import app.quotes.QuotesPageTracker;
import app.contract.select.ContractSelectedParcelable;
import utils.ListUtils;

public class QuotesSubscription extends QuotesSubscription2 {

    public QuotesSubscription(BaseSubscription.SubscriptionKey key, String tag_) {
        super(key, tag_);
    }

    public static boolean isNotSpecialRow(QuoteRow _quoteRow) {
        return !_quoteRow.isAux();
    }

    @Override
    public void removeRowAndUpdate(QuoteRow _row) {
        super.removeRowAndUpdate(_row);
        ActivityHost activityHost = getActivityHost();
        // Aux rows do not count; for example, removing the last real row while aux rows remain
        // still triggers the callback.
        if (ListUtils.filterList(getRows(), row -> isNotSpecialRow((QuoteRow) row)).isEmpty()) {
            if (activityHost instanceof ImpactQuotesPredefinedFragment) {
                ((ImpactQuotesPredefinedFragment) activityHost).onAllQuotesInvalidated();
            } else if (activityHost instanceof QuotesPredefinedFragment) {
                ((QuotesPredefinedFragment) activityHost).onAllQuotesInvalidated();
            }
        }
    }

    public void restoreFromBundle(Bundle bundle) {
        // Pages are reloaded with defaults before the current page is read and filled.
        reloadPagesWithDefault();
        QuotePage currentPage = pageTracker().getCurrentPage();
        if (bundle != null) {
            currentPage.setName(bundle.getString("atws.quotes.pageName"));
            boolean showLogo = bundle.getBoolean("atws.show_logos");
            Parcelable[] parcelables = bundle.getParcelableArray("atws.quotes.contracts");
            for (Parcelable p : parcelables) {
                QuotePersistentItem item = ((ContractSelectedParcelable) p).getQuoteItem();
                // The logo load starts before the item is appended to the page.
                if (showLogo) {
                    CompanyLogoLoader.getInstance().loadLogoForContract(item, CompanyLogoLoader.CompanyLogoType.WHITE);
                }
                currentPage.append(item);
            }
        }
    }

    @Override
    public QuotesPageTracker createPageTracker(String tag_) {
        return new QuotesPageTracker(tag_) {
            @Override
            public boolean shouldStore() {
                return false;
            }

            @Override
            public void loadPages() {
            }
        };
    }
}
