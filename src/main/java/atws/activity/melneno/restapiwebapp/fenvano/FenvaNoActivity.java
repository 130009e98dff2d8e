/*
 * Hosts an option analysis web screen whose fragment is built from the launching intent's extras,
 * and keeps a quote header in the custom title bar updated from record updates. startFenvaNo puts
 * the contract id into WebAppParams under the url-data extras key. The header holder exists only
 * between onCreateGuarded and onDestroyGuarded, and updateFromRecord does nothing outside that
 * window.
 */
package atws.activity.melneno.restapiwebapp.fenvano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.fenvano.QuoteDetailsHeaderHolder;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import control.Record;

import records.RecordUpdatable;

public class FenvaNoActivity extends RestWebAppActivity<FenvaNoFragment> implements RecordUpdatable {

    private QuoteDetailsHeaderHolder m_toolbarHeader;

    @Override
    public FenvaNoFragment createFragment() {
        // The whole extras bundle, including the url-data params from startFenvaNo, becomes the
        // fragment's arguments.
        return FenvaNoFragment.getInstance(getIntent().getExtras());
    }

    /**
     * Opens the option analysis screen for the given contract.
     */
    public static void startFenvaNo(Context context, int conid) {
        Intent intent = new Intent(context, FenvaNoActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", new WebAppParams().conid(conid));
        context.startActivity(intent);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_option_analysis;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        m_toolbarHeader = new QuoteDetailsHeaderHolder(BaseUIUtil.requireActivityView(this, R.id.title_container));
    }

    @Override
    public void onDestroyGuarded() {
        // Cleared before super so that record updates arriving during or after destruction are
        // dropped by the null check in updateFromRecord.
        m_toolbarHeader = null;
        super.onDestroyGuarded();
    }

    @Override
    public void updateFromRecord(Record r) {
        // Updates can arrive before onCreateGuarded creates the header or after onDestroyGuarded
        // clears it.
        if (m_toolbarHeader != null) {
            m_toolbarHeader.updateFromRecord(r);
        }
    }
}
