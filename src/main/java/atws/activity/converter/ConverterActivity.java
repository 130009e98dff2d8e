package atws.activity.converter;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.navigation.NavigationHub;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import java.util.Locale;

/**
 * The currency converter: the user names the currency to sell and the one to buy (a trading class
 * such as "EUR.USD" fills both), and Convert opens the contract search for that currency pair,
 * from which the conversion is traded.
 */
public class ConverterActivity extends BaseActivity<BaseSubscription> {

    private static final String TRADING_CLASS = "atws.converter.trading.class";

    private EditText m_from;
    private EditText m_to;

    /** @param tradingClass the pair to start with ("EUR.USD"), or null */
    public static void startActivity(BaseActivity activity, String tradingClass) {
        activity.startActivity(new Intent(activity, ConverterActivity.class).putExtra(TRADING_CLASS, tradingClass));
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        String tradingClass = getIntent().getStringExtra(TRADING_CLASS);
        String[] pair = tradingClass != null ? tradingClass.split("\\.") : new String[0];
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.CONVERT_CURRENCY);
        m_from = currencyField(pair.length > 0 ? pair[0] : null);
        m_to = currencyField(pair.length > 1 ? pair[1] : null);
        Button convert = new Button(this);
        convert.setText(R.string.CONVERT);
        convert.setOnClickListener(v -> convert());
        content.addView(title);
        content.addView(m_from);
        content.addView(m_to);
        content.addView(convert);
        setContentView(content);
    }

    private EditText currencyField(String currency) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(3)});
        field.setText(currency);
        return field;
    }

    /** Both currencies must be given and differ; then the pair's contracts are searched. */
    private void convert() {
        String from = m_from.getText().toString().trim().toUpperCase(Locale.US);
        String to = m_to.getText().toString().trim().toUpperCase(Locale.US);
        if (from.isEmpty() || to.isEmpty() || from.equals(to)) {
            (from.isEmpty() ? m_from : m_to).requestFocus();
            return;
        }
        Intent search = NavigationHub.getSearchIntents().createIntent(this, from + "." + to);
        if (search != null) {
            startActivity(search);
        }
    }
}
