package app.elvozo;

import androidx.fragment.app.FragmentManager;

/**
 * Shows an order-list fragment with a title and an allocation mode through a fragment manager, and
 * removes a named dialog.
 */
public interface DialogHost {

   void showFragment(FragmentManager fragmentManager, ElvoZoOrderListFragmentParams elvoZoOrderListParams, String listTitle, int allocationMode);

   void removeFragment(FragmentManager fm, String dialogName);
}
