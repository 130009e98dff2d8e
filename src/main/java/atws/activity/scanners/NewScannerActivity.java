package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.scanner.DefaultScannerManager;
import app.scanner.ScannerDetails;
import app.scanner.ScannerParams;
import atws.activity.base.BaseActivity;
import atws.app.R;

import java.util.List;

import scannerdata.InstrumentScanners;
import scannerdata.ScannerUtils;

/**
 * The new scanner (NEW_SCANNER), opened by the scanner type picker with INSTRUMENT_CODE and SCANNER_TYPE_CODE: it
 * shows the instrument and type that the scanner will run, and its add button hands them back (the location and
 * options as ScannerParams.sCloneable, no filters yet as ScannerDetails.ScannerExtras), as the scanners list's
 * ADD_SCANNER result reads them.
 */
public class NewScannerActivity extends BaseActivity {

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
        final String instrumentCode = getIntent().getStringExtra("INSTRUMENT_CODE");
        final String typeCode = getIntent().getStringExtra("SCANNER_TYPE_CODE");
        List instruments = DefaultScannerManager.getInstance().getInstruments();
        InstrumentScanners instrument = (InstrumentScanners) instruments.get(ScannerUtils.indexOfCode(instruments, instrumentCode));
        ((TextView) findViewById(R.id.message_text)).setText(instrument.getLabel() + " / " + instrument.scannerTypeLabel(typeCode));
        findViewById(R.id.add_button).setVisibility(android.view.View.VISIBLE);
        findViewById(R.id.add_button).setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra("INSTRUMENT_CODE", instrumentCode);
            result.putExtra("SCANNER_TYPE_CODE", typeCode);
            result.putExtra(ScannerParams.sCloneable.EXTRA_KEY, new ScannerParams.sCloneable(null, null));
            result.putExtra(ScannerDetails.ScannerExtras.EXTRA, new ScannerDetails.ScannerExtras(instrumentCode, typeCode, null));
            setResult(Activity.RESULT_OK, result);
            finish();
        });
    }
}
