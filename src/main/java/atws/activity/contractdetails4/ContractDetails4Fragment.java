/*
 * Defines what a contract-details fragment must offer its host: refresh, back-press and
 * record-update hooks that default to doing nothing or returning false, plus access to the
 * subscription, the arguments and the context. Static helpers recognise such fragments by type and
 * gather them from a FragmentManager. They can do this flat, filtered by a caller's predicate, or
 * recursively through each fragment's child manager.
 */
package atws.activity.contractdetails4;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.ActivityHost;
import atws.activity.contractdetails.SubscriptionHost;

import control.MktDataChangesSet;
import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface ContractDetails4Fragment extends ActivityHost {

    default void onTabRefresh() {
    }

    default boolean notifyRefresh() {
        return false;
    }

    default boolean onBackPressed() {
        return false;
    }

    default void updateFromRecordUi(Record r, MktDataChangesSet changedFields) {
    }

    static boolean isDetailsFragment(Fragment fragment) {
        return fragment instanceof ContractDetails4Fragment;

    }
    /**
     * Performs the same instanceof test as isDetailsFragment; here it serves as the stream filter
     * that guards the cast in asDetailsFragment.
     */
    static boolean isDetailsFragmentType(Fragment fragment) {
        return fragment instanceof ContractDetails4Fragment;
    }
    /**
     * Unchecked cast: a fragment that has not passed the type check throws ClassCastException.
     */
    static ContractDetails4Fragment asDetailsFragment(Fragment fragment) {
        return (ContractDetails4Fragment) fragment;
    }

    SubscriptionHost subscriptionManager();

    Bundle getArguments();

    Context getContext();

    default int bottomSheetHeight() {
        return -1;
    }

    /*
     * Returns only the matching fragments of this manager, without their children;
     * collectDetailsFragments also walks the child fragment managers.
     */
    static List findDetailsFragments(FragmentManager fm, Predicate<Fragment> predicate) {
        // The caller's predicate runs before the type filter, so it is applied to every fragment
        // in the manager, not just details fragments.
        return fm.getFragments().stream()
                .filter(predicate)
                .filter(ContractDetails4Fragment::isDetailsFragmentType)
                .map(ContractDetails4Fragment::asDetailsFragment)
                .collect(Collectors.toList());
    }

    /**
     * Example: if the manager holds details fragment A with details child B, and a plain fragment
     * C with details child D, the result is [A, B], because C's children are never visited.
     */
    static List<Fragment> collectDetailsFragments(FragmentManager fm) {
        List<Fragment> res = new ArrayList<>();
        fm.getFragments().stream()
                .filter(ContractDetails4Fragment::isDetailsFragment)
                .forEach(f -> addFragmentWithChildren(res, f));
        return res;
    }

    /**
     * Adds f, then recurses into its child manager, so each fragment comes before the details
     * fragments nested under it (depth-first order).
     */
    static void addFragmentWithChildren(List<Fragment> res, Fragment f) {
        res.add(f);
        res.addAll(collectDetailsFragments(f.getChildFragmentManager()));
    }
}
