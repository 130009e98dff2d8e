package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.scanner.ScannerInstrumentPicker;
import scanner.ScannerTypeHost;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.util.RequestCodes;

/**
 * Single-screen picker built around a ScannerInstrumentPicker; its chosen result is passed back to
 * the caller.
 */
public class SelectScannerTypeActivity extends BaseActivity implements ScannerTypeHost {

    private ScannerInstrumentPicker m_logic;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanners_list);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        m_logic = new ScannerInstrumentPicker();
        m_logic.bind(this, getWindow().getDecorView());
    }

    @Override
    public void onActivityResultGuarded(int requestCode, final int resultCode, final Intent data) {
        // A successful PICK_SCANNER_TYPE result (the request its picker starts the new scanner with) is handed back
        // unchanged and the screen closes.
        // The return keeps that result from reaching the base class; every other result goes to
        // super.
        if (requestCode == RequestCodes.PICK_SCANNER_TYPE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode, data);
                finish();
                return;
            }
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}
