/*
 * Declares what the option chain logic needs from its screen: display state such as header,
 * footer, refreshing and messages, page subscription by strike list through the page tracker, and
 * leg selection for calls and puts. Every method is abstract, so all behavior comes from the
 * implementing screen.
 */
package atws.shared.activity.combo;

import records.OrderTypeSupplier;

import app.combo.ui.OptionChainPage;
import app.combo.ui.OptionChainPageTracker;

import instrument.Right;

import utils.DelimitedVector;

import allocation.AllocationStateStore;
import request.LegSet;

public interface OptionChainHost {
    void setHeader(OrderTypeSupplier header);
    void setFooter(OrderTypeSupplier footer);

    String getErrorMessage();
    void setRefreshing(boolean refreshing);

    void showMessage(String message);

    OptionChainSubscriptionLogic.OnFailAction getFailAction();

    void unsubscribe(OptionChainPage page);

    void subscribe(OptionChainPage page, DelimitedVector strikes);

    boolean isLoaded();
    boolean isValidStrike(String strike);

    OptionChainPageTracker pageTracker();

    boolean isRefreshing();

    LegSet getLegSet();

    OptionChainRow getOptionChainRow();

    boolean addLeg(AllocationStateStore model,
                       Right section, String value, boolean isCall);

    boolean isSelected(boolean isCALL);

    OrderTypeSupplier getFooter();

    boolean isEnabled();

    boolean isVisible();

    OrderTypeSupplier getHeader();
}
