/*
 * Web view fragment for transactions that plugs in PageLoadProcessor for script injection and
 * handles the result of the direct debit authorization screen. That result is turned into a
 * refresh message for the webapp, and every other activity result goes to the base class.
 */
package atws.activity.jaltavio;

import android.content.Intent;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.shared.util.DigestBuilder;
import atws.shared.util.RequestCodes;

public class TransactionsWebappFragment extends Gen2WebViewFragment {
    public TransactionsWebappFragment() {
    }

    @Override
    public String loggerName() {
        return "TransactionsWebappFragment";
    }

    /**
     * Using PageLoadProcessor here is what makes the direct debit capability visible to the
     * webapp.
     */
    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        return new PageLoadProcessor(this);
    }

    /**
     * Only a direct debit authorization result with a result code other than 0 (RESULT_CANCELED)
     * is handled here. A cancelled one falls through to the base class.
     */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.DIRECT_DEBIT_AUTH && resultCode != 0) {
            // Reply to the webapp with the request id returned in the result
            String messageRequestId = data != null ? data.getStringExtra("request_id") : null;
            sendToWebApp(DigestBuilder.buildRefreshMessage(messageRequestId, logger()));
        } else {
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    private final String AM_CAPABILITIES = "AM_capabilities";
}
