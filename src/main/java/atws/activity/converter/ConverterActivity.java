package atws.activity.converter;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.navigation.NavigationHub;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * The currency converter: the user picks the currency to sell and the one to buy among the
 * account's currencies (ConverterFragment; a trading class such as "EUR.USD" preselects both), and
 * Convert opens the contract search for that currency pair, from which the conversion is traded.
 */
public class ConverterActivity extends BaseActivity<BaseSubscription> {

    private static final String TRADING_CLASS = "atws.converter.trading.class";

    private ConverterFragment m_fragment;

    /** @param tradingClass the pair to start with ("EUR.USD"), or null */
    public static void startActivity(BaseActivity activity, String tradingClass) {
        activity.startActivity(new Intent(activity, ConverterActivity.class).putExtra(TRADING_CLASS, tradingClass));
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.CONVERT_CURRENCY);
        FrameLayout holder = new FrameLayout(this);
        holder.setId(R.id.fragment_container);
        Button convert = new Button(this);
        convert.setText(R.string.CONVERT);
        convert.setOnClickListener(v -> convert());
        content.addView(title);
        content.addView(holder);
        content.addView(convert);
        setContentView(content);
        m_fragment = (ConverterFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (m_fragment == null) {
            m_fragment = new ConverterFragment();
            Bundle args = new Bundle();
            args.putString(ConverterFragment.PAIR, getIntent().getStringExtra(TRADING_CLASS));
            m_fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, m_fragment).commit();
        }
    }

    /** Both currencies must be chosen and differ; then the pair's contracts are searched. */
    private void convert() {
        String tradingClass = m_fragment != null ? m_fragment.tradingClass() : null;
        if (tradingClass == null) {
            return;
        }
        Intent search = NavigationHub.getSearchIntents().createIntent(this, tradingClass);
        if (search != null) {
            startActivity(search);
        }
    }
}
