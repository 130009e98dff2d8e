/*
 * Connects the option chain activity to the ComboEditorView callbacks. Each method hands off
 * directly to a single activity method and passes arguments and return values through unchanged.
 * The class keeps no state besides the activity reference. What a callback does is set by the
 * activity method it calls: hideKeyboard, for example, runs subscribe, and showError passes its
 * text to selectPage.
 */
package app.optionchain;

import android.app.Activity;
import android.view.View;

import allocation.AllocationStateStore;

import atws.activity.combo.OptionChainActivity;
import atws.shared.activity.combo.OptionChainHost;
import atws.shared.ui.SwipeFlipper;

import java.util.List;

import app.combo.ui.ComboEditorView;
import app.combo.ui.OptionChainPage;
import app.combo.ui.OptionChainPageTracker;

import instrument.Right;

import records.RecordUpdatable;

import utils.StringList;

public class OptionChainListener implements ComboEditorView {
    /**
     * No method checks this field for null before using it, so the constructor needs a non-null
     * activity.
     */
    public final OptionChainActivity activity;

    public OptionChainListener(OptionChainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean validateOrder(AllocationStateStore position, Right section, String exchange, boolean mode) {
        // Returns the activity's result for the leg click unchanged.
        return activity.onLegClick(position, section, exchange, mode);
    }

    @Override
    public void updateLegs(OptionChainPage page, List legs) {
        activity.requestLegDetails(page, legs);
    }

    @Override
    public void hideDetails() {
        // Looks up the current adapter when called, so it refreshes whichever page is shown at
        // that moment; getSectionHolder likewise returns the adapter that is current when it is
        // called.
        activity.getCurrentAdapter().refresh();
    }

    @Override
    public void setPrice(StringList exchangesAndModes) {
        activity.onExchangeChoicesLoaded(exchangesAndModes);
    }

    @Override
    public void clearError() {
        activity.clearMessage();
    }

    @Override
    public boolean checkSymbol(String exchangePrefixDotSectionKey) {
        return activity.onExchangeChanged(exchangePrefixDotSectionKey);
    }

    @Override
    public void hideKeyboard() {
        activity.subscribe();
    }

    @Override
    public View findViewById(int id) {
        return activity.findViewById(id);
    }

    @Override
    public void reset() {
        activity.dismissComboOptionsSelection();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public OptionChainHost getSubscription() {
        return activity.getSubscription();
    }

    @Override
    public void onResume() {
        activity.onSettingsChanged();
    }

    @Override
    public void setPrices(StringList expiries, StringList callPrices, StringList putPrices, StringList stockPrices) {
        activity.onExpiriesLoaded(expiries, callPrices, putPrices, stockPrices);
    }

    @Override
    public RecordUpdatable getQuoteListener() {
        return activity.pricePanelListenable();
    }

    @Override
    public void onPause() {
        activity.dismissComboLegsSelection();
    }

    @Override
    public void refreshView() {
        activity.onComboBuilder();
    }

    @Override
    public SwipeFlipper getToolbar() {
        return activity.swiper();
    }

    @Override
    public void showMessage(String message) {
        activity.showMessage(message);
    }

    @Override
    public RecordUpdatable getPriceListener() {
        return activity.headerListenable();
    }

    @Override
    public OptionChainPageTracker pageTracker() {
        return activity.pageTracker();
    }

    @Override
    public void release() {
        activity.showComboLegsSelection();
    }

    @Override
    public void showError(String error) {
        activity.selectPage(error);
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // Activity.runOnUiThread runs the task at once when called on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(runnable);
    }

    @Override
    public void hideLoading() {
        activity.refreshStockLegButton();
    }

    @Override
    public void onStop() {
        activity.showComboOptionsSelection();
    }

    @Override
    public boolean isActive() {
        return activity.targetActivityIsDefined();
    }

    @Override
    public void onCreate() {
        activity.swipeAnimationEnded();
    }

    @Override
    public void setLoading(boolean loading) {
        // The loading flag reaches onModeChanged unchanged.
        activity.onModeChanged(loading);
    }

    @Override
    public OptionChainTableAdapter getSectionHolder() {
        return activity.getCurrentAdapter();
    }
}
