package app.elvozo;

import androidx.fragment.app.FragmentManager;

/**
 * Shows and dismisses dialogs through the supplied FragmentManager.
 */
public interface DialogHost {

   void showDialog(FragmentManager fragmentManager, ElvoZoOrderListParams elvoZoOrderListParams, String listTitle, int allocationMode);

   void dismissDialog(FragmentManager fm, String dialogName);
}
