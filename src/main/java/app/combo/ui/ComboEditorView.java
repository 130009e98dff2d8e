/*
 * Declares the calls a combo editor's view must answer: access to the activity and views, loading,
 * error and message display, leg and price updates, lifecycle hooks, order and symbol checks, and
 * the listeners and subscription the editor feeds.
 */
package app.combo.ui;

import android.app.Activity;
import android.view.View;

import atws.shared.activity.combo.OptionChainHost;
import atws.shared.ui.SwipeFlipper;

import allocation.AllocationStateStore;

import records.RecordUpdatable;

import instrument.Right;

import java.util.List;

import utils.StringList;

public interface ComboEditorView {

    Activity getActivity();

    void hideKeyboard();

    void updateLegs(OptionChainPage page, List m_legViews);

    void setLoading(boolean b);

    OptionChainUi getSectionHolder();

    /**
     * Used by RecordRowView to move record updates onto the UI thread before touching its
     * TextView.
     */
    void runOnUiThread(Runnable runnable);

    void onResume();

    void onPause();

    RecordUpdatable getQuoteListener();

    void setPrices(StringList bids, StringList asks, StringList lasts, StringList closes);

    RecordUpdatable getPriceListener();
    
    void refreshView();

    SwipeFlipper getToolbar();

    void showError(String s);

    void showMessage(String s);
    
    boolean isActive();

    boolean validateOrder(AllocationStateStore contract, Right m_summaryFragment, String symbol, boolean buy);

    OptionChainHost getSubscription();

    void reset();

    boolean checkSymbol(String symbol);

    void hideDetails();

    void setPrice(StringList netPrice);

    void onStop();

    void clearError();

    void onCreate();

    View findViewById(int id_firstPage);

    void hideLoading();

    void release();

    OptionChainPageTracker pageTracker();
}
