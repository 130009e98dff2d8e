package atws.activity.converter;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import java.util.Locale;

/**
 * Closing a currency balance: the user names the currency (a currency code passed in fills it;
 * another origin, such as the menu's, leaves it empty), and Close opens the converter to sell that
 * currency.
 */
public class CloseCurrenciesActivity extends BaseActivity<BaseSubscription> {

    private static final String ORIGIN = "atws.act.contractdetails.orderOrigin";

    private EditText m_currency;

    /** @param origin the currency to close, or the key of the screen the request came from */
    public static void startActivity(BaseActivity activity, String origin) {
        activity.startActivity(new Intent(activity, CloseCurrenciesActivity.class).putExtra(ORIGIN, origin));
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        String origin = getIntent().getStringExtra(ORIGIN);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        m_currency = new EditText(this);
        m_currency.setSingleLine(true);
        m_currency.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(3)});
        if (origin != null && origin.matches("[A-Z]{3}")) {
            m_currency.setText(origin);
        }
        Button close = new Button(this);
        close.setText(R.string.CLOSE);
        close.setOnClickListener(v -> close());
        content.addView(m_currency);
        content.addView(close);
        setContentView(content);
    }

    private void close() {
        String currency = m_currency.getText().toString().trim().toUpperCase(Locale.US);
        if (currency.isEmpty()) {
            m_currency.requestFocus();
            return;
        }
        ConverterActivity.startActivity(this, currency + ".");
    }
}
