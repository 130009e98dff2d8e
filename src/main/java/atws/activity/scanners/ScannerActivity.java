package atws.activity.scanners;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import app.scanner.ScannerListFragment;
import app.scanner.ScannerQuoteTableModel;
import app.scanner.ScannerQuotesHandler;
import app.scanners.ScannerDetailsSection;
import app.scanners.ScannerQuotesSubscription;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import java.util.Arrays;

import utils.Logger2;

/**
 * Results of one scanner (the native scanner screen, opened when the scanners web app is off), named by the
 * intent's extras as the scanners list's rows give them (ScannerFragmentBase.initScanner). Its section binds
 * the results table, whose model asks the backend for the scanner's contracts; the scanner quotes
 * subscription binds the table on create, unbinds it on start and reports failed or renewed requests here.
 */
public class ScannerActivity extends BaseActivity<ScannerQuotesSubscription> implements ScannerListFragment {

    private final ScannerDetailsSection m_section = new ScannerDetailsSection();
    private ListView m_list;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanners_list);
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
        m_list = findViewById(R.id.list);
        m_section.initScanner(this, getWindow().getDecorView());
    }

    @Override
    public BaseSubscription getSubscription() {
        ScannerQuotesHandler subscription = m_section.getQuoteSubscription();
        return subscription != null ? (ScannerQuotesSubscription) subscription : BaseSubscription.EMPTY;
    }

    @Override
    public ListView getListView() {
        return m_list;
    }

    @Override
    public ScannerQuotesHandler locateScannerQuoteSubscription() {
        return locateSubscription();
    }

    @Override
    public ScannerQuotesHandler createScannerQuoteSubscription(ScannerQuoteTableModel model) {
        return new ScannerQuotesSubscription(model, createSubscriptionKey());
    }

    /** The results table follows its model again. */
    public void bindTable() {
        if (m_section.getAdapter() != null) {
            m_section.getAdapter().reload();
        }
    }

    /** The results table keeps what it shows and stops following its model. */
    public void unbindTable() {
        if (m_section.getAdapter() != null) {
            m_section.getAdapter().pauseUpdates();
        }
    }

    /** A failed scanner request: the errors are shown to the user. */
    public void requestFail(String[] error) {
        String message = error != null ? String.join("\n", Arrays.asList(error)) : null;
        Logger2.err("ScannerActivity.requestFail " + message);
        if (message != null && !isFinishing()) {
            runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        }
    }

    public void resubscribed() {
        Logger2.log("ScannerActivity.resubscribed");
    }
}
