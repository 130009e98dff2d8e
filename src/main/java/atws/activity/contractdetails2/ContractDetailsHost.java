/*
 * Lists what a contract-details section needs from the screen that holds it. That covers the
 * activity, the inflater, the fragment manager and the current record. It also covers actions such
 * as creating orders and exercising or rolling positions, plus the subscription, the state
 * listener and the header title. Sections in this package reach these through getHost().
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentManager;

import control.Record;
import portfolio.AccountPortfolio;

public interface ContractDetailsHost {
    Activity activity();

    LayoutInflater getLayoutInflater();

    FragmentManager getSupportFragmentManager();

    Record record();

    void updatePartitionAllocations();

    void exerciseOption();

    void rollPosition();

    void createOrder(char side, boolean includedDetails, AccountPortfolio portfolio);

    void onDeliveryIntent();

    void onExchangePosition();

    void openLegsWatchList();

    boolean launchedFromContractDetails();

    ContractDetailsSubscription getSubscription();

    void exitStrategy(String orderRef);

    SectionStateListener eventListener();

    CharSequence headerTitle();
}
