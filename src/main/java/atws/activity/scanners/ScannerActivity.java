package atws.activity.scanners;

import android.widget.Toast;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.quotes.QuotesFromScannerFragment;

import java.util.Arrays;

/**
 * Results of one scanner (the native scanner screen, opened when the scanners web app is off). The
 * intent extras become the arguments of its quotes page. The scanner quotes subscription binds the
 * results table on create, unbinds it on start and reports failed or renewed requests here.
 */
public class ScannerActivity extends BaseSingleFragmentActivity<QuotesFromScannerFragment> {

    @Override
    public QuotesFromScannerFragment createFragment() {
        QuotesFromScannerFragment fragment = new QuotesFromScannerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    // The results table is the quotes page's own: it binds it with its view, so here the binding
    // steps of the subscription are only logged.
    public void bindTable() {
        logger().log(".bindTable");
    }

    public void unbindTable() {
        logger().log(".unbindTable");
    }

    /** A failed scanner request: the errors are shown to the user. */
    public void requestFail(String[] error) {
        String message = error != null ? String.join("\n", Arrays.asList(error)) : null;
        logger().err(".requestFail " + message);
        if (message != null && !isFinishing()) {
            runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        }
    }

    public void resubscribed() {
        logger().log(".resubscribed");
    }
}
