/*
 * Declares the price-rules screen: its subscription, intent, activity and view lookup,
 * discard-and-finish, caption, rule processing, and reading the selected percent and price.
 */
package app.alerts2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import control.PriceValue;

public interface PriceRulesView {

    PriceRuleSubscription getTheSubscription();

    Intent getIntent();

    Activity getActivity();

    <T extends View> T findViewById(int elementViewId);

    void discardAndFinish();

    void setCaption(String orderDescription);

    void processPriceRules();

    int getSelectedPercent();

    PriceValue getSelectedPrice();
}
