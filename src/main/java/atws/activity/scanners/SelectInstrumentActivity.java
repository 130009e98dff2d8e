/*
 * Shows the scanners_list layout with a ScannerTypePicker bound to the window's decor view, and
 * serves as that picker's host. A successful PICK_INSTRUMENT result is passed back as this
 * screen's own result. Config items are offered only when extended features are allowed.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import scanner.ScannerInstrumentHost;
import app.scanner.ScannerTypePicker;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.util.RequestCodes;

import control.AllowedFeatures;

public class SelectInstrumentActivity extends BaseActivity implements ScannerInstrumentHost, ConfigMenuHost {

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanners_list);
        // The toolbar's navigation button behaves as Back.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Bound after setContentView, so the decor view already contains the list layout the
        // picker binds to.
        new ScannerTypePicker().bind(this, getWindow().getDecorView());
    }

    @Override
    public void onActivityResultGuarded(int requestCode, final int resultCode, final Intent data) {
        // A successful PICK_INSTRUMENT result (the request its picker starts the types with) is handed back unchanged
        // and the screen closes.
        // super still runs afterwards for every result.
        if (requestCode == RequestCodes.PICK_INSTRUMENT) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode, data);
                finish();
            }
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public boolean configItemsPresent() {
        // Whether config items appear depends only on the extended-feature flag.
        return AllowedFeatures.isAtwsExtendedAllowed();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}
