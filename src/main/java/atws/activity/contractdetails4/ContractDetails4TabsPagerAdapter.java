/*
 * Pages a ViewPager2 through the contract-details tabs taken from the fragment's subscription when
 * the adapter is created. Each page fragment is built by its tab descriptor from a fresh copy of
 * the host's arguments and the shared contract data. Titles come from the descriptors, and getCode
 * reports where the placeholder tab sits.
 */
package atws.activity.contractdetails4;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;

import control.ConnectionController;

import text.Logger;

import java.util.ArrayList;
import java.util.List;

import app.root.Identifiable;

import utils.NamedLogger;

public class ContractDetails4TabsPagerAdapter extends FragmentStateAdapter implements Identifiable {

    public final List tabs;
    /**
     * The hash code in the name tells apart log lines from different adapter instances.
     */
    public final Logger logger = new NamedLogger("ContractDetails4TabsPagerAdapter@" + hashCode());
    public final ContractDetailsData contractDetails;
    public final Bundle fragmentArgs;

    public final ContractDetails4Subscription getSubscription(ContractDetailsFragment4 f) {
        ContractDetails4Subscription s = f.getSubscription();
        // Throws at construction when the fragment has no subscription, because the tab list is
        // read from it.
        if (s == null) {
            throw new IllegalStateException(".getSubscription fragment subscription was not found");
        }
        return s;
    }

    public ContractDetails4TabsPagerAdapter(ContractDetailsFragment4 f, ContractDetailsData contractDetails ) {
        super(f);
        // Snapshots the arguments and the tab list, so later changes to the subscription's tabs do
        // not reach this adapter; a new adapter is needed to show them.
        fragmentArgs = new Bundle(f.getArguments());
        tabs = new ArrayList(getSubscription(f).getTabs());
        this.contractDetails = contractDetails;
        logger.debug(".new");
    }

    public ContractDetails4TabDescriptor getTabDescriptor(int position) {
        ContractDetails4TabDescriptor tabDescriptor;
        try {
            tabDescriptor = (ContractDetails4TabDescriptor) tabs.get(position);
        } catch (IndexOutOfBoundsException aioobe) {
            throw new IllegalStateException("Can't find tab for index: " + position);
        }

        return tabDescriptor;
    }

    @Override
    public Fragment createFragment(int position) {

        logger.debug(".createFragment for position: " + position);

        // Unlike getTabDescriptor, an out-of-range position here throws IndexOutOfBoundsException
        // directly; the null check only catches null entries in the list.
        ContractDetails4TabDescriptor tabDescriptor = (ContractDetails4TabDescriptor)tabs.get(position);
        if (tabDescriptor == null) {
            throw new IllegalStateException("Can't find tab for index: " + position);
        }

        // each fragment gets its own copy of the arguments
        Bundle args = new Bundle(fragmentArgs);
        Fragment f = tabDescriptor.createFragment(args, contractDetails);
        logger.debug(".createFragment for position: " + position + ". Fragment created: " + f);
        return f;
    }

    @Override
    public int getItemCount() {
        int res = tabs.size();
        // Logged only when extended logging is on.
        if (ConnectionController.isExtLogEnabled()) {
            logger.debug(".getItemCount. Count: " + res);
        }
        return res;
    }

    public CharSequence getPageTitle(int position) {
        ContractDetails4TabDescriptor tabDescriptor = getTabDescriptor(position);
        String title = tabDescriptor.title(contractDetails);
        logger.debug(".getPageTitle for position: " + position + ". Title: " + title);
        return title;
    }

    @Override
    public int getCode() {
        // Compares by identity with the fake descriptor and returns the first match. Example: tabs
        // [A, fake, B] gives 1; a list without it gives -1.
        for (int i = 0; i < getItemCount(); i++) {
            if (tabs.get(i) == ContractDetails4TabDescriptor.fake) {
                return i;
            }
        }
        return -1;
    }
}
