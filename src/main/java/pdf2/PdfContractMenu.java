/*
 * Options menu for the standalone PDF contract screen. It inflates the menu, hides the about item
 * outside legacy mode, and opens the PDF intro for the quick-start item.
 */
package pdf2;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import atws.activity.pdf.PdfContractActivity;
import atws.app.R;

import control.ConnectionController;

public class PdfContractMenu {
    public final Activity activity;

    public PdfContractMenu(final Activity activity, final int pdfContractViewId) {
        this.activity = activity;
        activity.findViewById(pdfContractViewId);
    }

    public boolean createMenu(final Menu menu) {
        activity.getMenuInflater().inflate(R.menu.pdf_contract_standalone_menu, menu);
        return true;
    }

    public boolean prepareMenu(final Menu menu) {
        if (!ConnectionController.isLegacyMode()) {
            // Menu.findItem returns null when no about item is in the inflated menu, and
            // setVisible would then throw NullPointerException.
            menu.findItem(R.id.about).setVisible(false);
        }
        return true;
    }

    public boolean handleMenuItem(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.quick_start) {
            PdfContractActivity.showPdfIntro(activity);
            return true;
        }
        // Any other item returns false so the caller can handle it.
        return false;
    }
}
