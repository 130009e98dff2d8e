/*
 * Lets the user enter a contract id, load its expiries through the subscription, and open the
 * chart of the expiry picked from the list. The subscription keeps the contract id and its date
 * range, so a recreated screen shows them again. Results arrive off the UI thread through
 * onDatesLoaded and onDatesCancelled, which move the list updates to the UI thread.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.AppSettings;

import pdf2.PdfContractMenu;
import pdf2.PdfContractSubscription;
import pdf2.TaskRunner;

import pdfmodel.PdfDateRange;

/**
 * The probability lab's first screen, and the login screen of the PDF mode: the user names a
 * contract, its expiries load (cancellable), and picking one opens its distribution chart.
 */
public class PdfContractActivity extends BaseActivity<PdfContractSubscription> {
    private PdfContractSubscription m_subscription;
    private PdfContractMenu m_menu;
    private EditText m_contractId;
    private TextView m_status;
    private ArrayAdapter<String> m_expiries;

    /** Shows the quick-start help of the probability lab and marks it shown. */
    public static void showPdfIntro(Activity activity) {
        // The flag is set as soon as the dialog opens, not when it is dismissed.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.quick_start)
                .setMessage(R.string.PDF_INTRO_TEXT)
                .setPositiveButton(R.string.OK, null)
                .show();
        AppSettings.instance.setPdfIntroShown(true);
    }

    @Override
    public BaseSubscription getSubscription() {
        // A subscription that already exists for this screen is reused, so the loaded contract and
        // dates outlive recreation; only without one is a new subscription made.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new PdfContractSubscription(this);
        }
        return m_subscription;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.pdf_contract);
        // This runs before the views are bound, so m_subscription is set for the listeners and for
        // the restore below.
        getSubscription();
        m_menu = new PdfContractMenu(this, R.id.pdf_contract_view);
        m_contractId = (EditText) findViewById(R.id.pdf_contract_id);
        m_status = (TextView) findViewById(R.id.pdf_dates_status);
        m_expiries = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        final ListView list = (ListView) findViewById(R.id.pdf_expiries);
        list.setAdapter(m_expiries);
        // Each list item's text is itself the expiry handed to the chart screen.
        list.setOnItemClickListener((parent, view, position, id) -> PdfChartActivity.start(this, m_expiries.getItem(position)));
        findViewById(R.id.pdf_load_dates).setOnClickListener(v -> loadDates());
        final String contractId = m_subscription.getContractId();
        // A stored contract id means dates were loaded earlier; they are shown again without a new
        // request.
        if (contractId != null) {
            m_contractId.setText(contractId);
            showDates(m_subscription.getDateRange());
        }
        if (!AppSettings.instance.isPdfIntroShown()) {
            showPdfIntro(this);
        }
    }

    private void loadDates() {
        final String contractId = m_contractId.getText().toString().trim();
        // An empty id loads nothing and only moves the focus to the field.
        if (contractId.isEmpty()) {
            m_contractId.requestFocus();
            return;
        }
        // The stored range and the list are cleared before the request, so the previous contract's
        // expiries never show while the new ones load.
        m_subscription.setDates(contractId, null);
        showDates(null);
        m_subscription.loadDates(contractId);
    }

    /** The expiries arrived: they are kept with the contract and listed. */
    public void onDatesLoaded() {
        // The range is read on the calling thread. The contract id is read from the field when the
        // result arrives, so it is stored with the text shown at that moment.
        final PdfDateRange range = TaskRunner.instance().getDateRange();
        runOnUiThread(() -> {
            m_subscription.setDates(m_contractId.getText().toString().trim(), range);
            showDates(range);
        });
    }

    /** The user cancelled the loading: the list stays empty. */
    public void onDatesCancelled() {
        runOnUiThread(() -> showDates(null));
    }

    private void showDates(PdfDateRange range) {
        // A null range (loading or cancelled) gives an empty list and no status; the no-expiries
        // text shows only for a loaded but empty range.
        final List<String> expiries = range == null ? new ArrayList<String>() : range.getExpiries();
        m_expiries.clear();
        m_expiries.addAll(expiries);
        m_status.setText(range != null && range.isEmpty() ? getString(R.string.PDF_NO_EXPIRIES) : "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return m_menu.createMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return m_menu.prepareMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu helper gets the item first; only items it does not handle fall through to the
        // base class.
        return m_menu.handleMenuItem(item) || super.onOptionsItemSelected(item);
    }
}
