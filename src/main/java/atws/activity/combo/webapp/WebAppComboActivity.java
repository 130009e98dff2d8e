/*
 * Hosts the web-based option chain fragment under a title header that shows the symbol and
 * exchange of the underlying contract. Start parameters travel in the intent extras built by
 * getStartActivityIntent. createFragment passes the same extras to the fragment as arguments, and
 * setupHeader reads them on creation and on each new intent. On first use the activity shows
 * TrySpreadsBottomSheet. openOptionsChainScreen moves the user to the legacy option chain screen
 * and closes this one, and a RESULT_OK with the close-caller request code also finishes it.
 */
package atws.activity.combo.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.combo.ui.OptionChainHelper;
import app.root.UiHelper;
import atws.activity.combo.OptionChainActivity;
import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.options.OptionsUtils;
import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import contract.OptionsWizardMode;

import atws.shared.app.AppController;

import text.StringUtils;

/**
 * Activity which shows Option chain by Web App.
 */
public class WebAppComboActivity extends WebDrivenFragmentActivity<WebAppComboFragment> {

    /**
     * Both header views are looked up in onCreateGuarded and stay null when the title has no
     * header_label; setupHeader then only logs.
     */
    private TextView m_headerExchange;
    private TextView m_headerSymbol;

    @Override
    public WebAppComboFragment createFragment() {
        WebAppComboFragment fragment = new WebAppComboFragment();
        // Passing the activity extras as arguments lets the fragment read the start parameters
        // with webappStartParams.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /**
     * Prepares intent which can be used for start this activity
     */
    public static Intent getStartActivityIntent(Context context, OptionsUtils.ComboWebAppStartParams startParams, boolean isLaunchedFromContractSelectActivity) {
        Bundle bndl = new Bundle();
        // The start parameters go under the fragment's own key, so the same bundle can later serve
        // as fragment arguments.
        bndl = WebAppComboFragment.prepareStartArgs(bndl, startParams);
        Intent intent = new Intent();
        intent.setClass(context, WebAppComboActivity.class);
        // openOptionsChainScreen reads this flag back and forwards it to the legacy option chain
        // screen.
        intent.putExtra("atws.selectcontract.target.activity", isLaunchedFromContractSelectActivity);
        intent.putExtras(bndl);
        return intent;
    }

    /**
     * Fills or hides each header view: a label whose value is empty is set to GONE so no blank
     * space remains. webappStartParams throws IllegalArgumentException when the extras lack the
     * start parameters.
     */
    private void setupHeader(Bundle extras) {
        final OptionsUtils.ComboWebAppStartParams startParams = WebAppComboFragment.webappStartParams(extras);
        final String symbol = startParams.getContractKey();
        final String exchange = startParams.getUnderlyingConidEx().exchange();

        if (m_headerSymbol != null) {
            if (StringUtils.isNotEmpty(symbol)) {
                m_headerSymbol.setVisibility(View.VISIBLE);
                BaseUIUtil.setAccessibilityId(m_headerSymbol, symbol, "SYMBOL");
                m_headerSymbol.setText(BaseUIUtil.formatSymbol(symbol));
            } else {
                m_headerSymbol.setVisibility(View.GONE);
            }
        } else {
            logger().err(". setupHeader symbol was not setup. Text view was not found");
        }


        if (m_headerExchange != null) {
            if (StringUtils.isNotEmpty(exchange)) {
                m_headerExchange.setVisibility(View.VISIBLE);
                BaseUIUtil.setAccessibilityId(m_headerExchange, exchange, "EXCHANGE");
                m_headerExchange.setText(exchange);
            } else {
                m_headerExchange.setVisibility(View.GONE);
            }
        } else {
            logger().err(". setupHeader exchange was not setup. Text view was not found");
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_combo_builder_in_web_app;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // A child screen that returns RESULT_OK with the close-caller code closes this screen too,
        // and the result is still forwarded to super.
        if (resultCode == Activity.RESULT_OK && (requestCode == RequestCodes.CLOSE_CALLER_REQUEST_CODE)) {
            finish();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!BaseUIUtil.isTablet(this)) {
            UiHelper.lockOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        View viewHeader = findViewById(R.id.header_label);
        if (viewHeader != null) {
            m_headerExchange = viewHeader.findViewById(R.id.exchange);
            m_headerSymbol = viewHeader.findViewById(R.id.symbol);
        }

        Intent intent = getIntent();
        Bundle extras = (intent != null) ? intent.getExtras() : null;

        if (extras != null) {
            setupHeader(extras);
        } else {
            logger().err(".onCreateGuarded header doesn't setup. Intent extras absent");
        }
        // The sheet appears only while the first-time flag is set and the activity is neither
        // paused nor finishing. It is also skipped when a sheet is already attached under the same
        // tag, which avoids a second copy when the activity is recreated and the fragment manager
        // restores the old one.
        if (AppConfig.instance.isLegacyOptionChainsFirstTime() && !states().isPaused() && !isFinishing()
                && !(getSupportFragmentManager().findFragmentByTag("") instanceof TrySpreadsBottomSheet)) {
            TrySpreadsBottomSheet bottom = new TrySpreadsBottomSheet();
            bottom.show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        // The header is refreshed before super so that a relaunch with another contract updates
        // the symbol and exchange.
        Bundle extras = (intent != null) ? intent.getExtras() : null;
        if (extras != null) {
            setupHeader(extras);
        } else {
            logger().err(".onNewIntentGuarded header doesn't setup. Intent extras absent");
        }
        super.onNewIntentGuarded(intent);
    }

    public void openOptionsChainScreen() {
        // The choice of the legacy screen is saved before this screen leaves.
        AppConfig.instance.setShowLegacyOptionChains(true);

        Bundle bundle = getIntent().getExtras();
        OptionsUtils.ComboWebAppStartParams startParams = WebAppComboFragment.webappStartParams(bundle);

        String symbol = startParams.getContractKey();

        // Defaults to false when the extra was never set.
        boolean isLaunchedFromContractSelectActivity = bundle.getBoolean("atws.selectcontract.target.activity", false);
        startActivityForResult(OptionChainActivity.getStartActivityIntent(getContext(), startParams.getUnderlyingConidEx().conidEx(), symbol, startParams.getUnderlyingSecType().getCode(), startParams.getSecType().getCode(), isLaunchedFromContractSelectActivity, Integer.MIN_VALUE, false), RequestCodes.OPTION_CHAIN_REQUEST_CODE);

        // Stores the underlying conidEx in the shared order cache under LegacyToolOption, where it
        // remains available after this activity finishes.
        AppController.instance().sharedOrderCache().put("LegacyToolOption", startParams.getUnderlyingConidEx().conidEx());

        // Finishing takes this screen off the back stack, so pressing back on the legacy screen
        // does not return here.
        finish();
    }

    @Override
    public String screenNameForFeedback() {
        return "Option chain";
    }

    @Override
    public void startSearch() {
        // Search opens the default option chain intent with the wizard mode DO_NOT_ADD, passed by
        // its id.
        Intent intent = OptionChainHelper.createDefaultIntent(this);
        intent.putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.getId());
        WebAppComboActivity.this.startActivity(intent);
    }
}
