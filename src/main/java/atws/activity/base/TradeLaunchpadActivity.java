/*
 * A base activity that keeps trade launchpad fragments linked to the activity's subscription and
 * drives the launchpad floating action button. When such a fragment attaches, the activity
 * subscription's children are searched by the fragment's key. A match is handed to the fragment;
 * otherwise the fragment's own subscription is added as a child. The button, set up by
 * initImpactTradeLaunchpadFAB, is visible only when enableImpactTradeLaunchpad() allows it. It
 * opens the launchpad and extends or shrinks with a view's scroll position.
 */
package atws.activity.base;

import android.view.View;

import androidx.fragment.app.Fragment;

import atws.activity.portfolio.BaseTradeLaunchpadFragment;
import atws.activity.portfolio.RecurringPortfolioSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.orderstrades.OrdersTradesPageType;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import control.AllowedFeatures;

import counters.TradeLaunchpadHost;

import java.util.List;

import app.navigation.NavigationHub;

import navigation.NavigateAwayListener;
import utils.Logger2;

public abstract class TradeLaunchpadActivity<T extends BaseSubscription> extends BaseActivity<T> implements TradeLaunchpadHost {

  /**
   * Looked up in initImpactTradeLaunchpadFAB; null until then or when the id is absent, and each
   * user checks for that.
   */
  private View m_fab;

  /**
   * A negative direction makes canScrollVertically ask about upward scrolling.
   */
  private static final int SCROLL_DIRECTION_UP = -1;

  // called when fragment is attached to activity-host from any component.
  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    if (fragment instanceof BaseTradeLaunchpadFragment) {
      // Uses the held subscription or else the stored one; with neither, the fragment is left
      // alone.
      BaseSubscription frag = getSubscriptionInt();
      if (frag != null) {
        BaseTradeLaunchpadFragment activeFragment = (BaseTradeLaunchpadFragment) fragment;
        BaseSubscription foundSubscription = null;
        List<BaseSubscription> recurringFrags = frag.childSubscriptions();
        // No break, so the last child with an equal key wins.
        for (BaseSubscription recurringFrag : recurringFrags) {
          final BaseSubscription.SubscriptionKey subscriptionKey = recurringFrag.subscriptionKey();
          if (subscriptionKey.equals(activeFragment.subscriptionKey())) {
            foundSubscription = recurringFrag;
          }
        }
        if (foundSubscription == null) {
          RecurringPortfolioSubscription subscription = activeFragment.getSubscription();
          // A fragment without its own subscription adds nothing.
          if (subscription != null) {
            frag.addChildSubscription(subscription);
          }
        } else {
          activeFragment.setSubscription((RecurringPortfolioSubscription) foundSubscription);
        }
      }
    }
  }

  private BaseSubscription getSubscriptionInt() {
    BaseSubscription subscription = getSubscription();
    if (subscription == null) {
      subscription = locateSubscription();
    }
    return subscription;
  }

  private void onFABClick(View v) {
    // A NavigateAwayListener activity gets openTradeLaunchpad as a callback instead of the
    // launchpad opening at once.
    if (this instanceof NavigateAwayListener) {
      ((NavigateAwayListener) this).navigateAway(this::openTradeLaunchpad);
    } else {
      openTradeLaunchpad();
    }
  }

  public void openTradeLaunchpad() {
    // Refused, with a log line, once the state is saved or the activity is finishing.
    if (states().isSaved() || isFinishing()) {
      Logger2.log("Couldn't open Trade Launchpad as Activity has already saved its state");
      return;
    }
    NavigationHub.getDataStore().openTradeLaunchpad(this);
  }

  /**
   * A click in the trade launchpad on orders or trades; false leaves it to the launchpad, which
   * opens the transactions screen. Screens that show orders and trades themselves take it.
   */
  @Override
  public boolean processTradeLaunchpadClick(OrdersTradesPageType pageType) {
    return false;
  }

  public boolean enableImpactTradeLaunchpad() {
    // Default: on only in impact builds; subclasses override it.
    return AllowedFeatures.isImpactBuild();
  }

  @Override
  public void initImpactTradeLaunchpadFAB(int fabID) {
    m_fab = findViewById(fabID);
    if (m_fab != null) {
      m_fab.setOnClickListener(this::onFABClick);
      invalidateTradeLaunchpadFAB();
    }
  }

  public void invalidateTradeLaunchpadFAB() {
    if (m_fab != null) {
      if (enableImpactTradeLaunchpad()) {
        m_fab.setVisibility(View.VISIBLE);
      } else {
        m_fab.setVisibility(View.GONE);
      }
    }
  }

  public void shrinkExpandFab(View tabView) {
    if (m_fab instanceof ExtendedFloatingActionButton) {
      // True when the view cannot scroll further up, that is, it sits at its top; the button then
      // extends, and otherwise it shrinks. The change is posted to the button's queue.
      boolean isScrollingDown = !tabView.canScrollVertically(SCROLL_DIRECTION_UP);
      ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) m_fab;
      fab.post(() -> {
        if (isScrollingDown && !fab.isExtended()) {
          fab.extend();
        } else if (!isScrollingDown && fab.isExtended()) {
          fab.shrink();
        }
      });
    }
  }
}
