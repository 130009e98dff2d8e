package atws.shared.ui.component;

import account.Account;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.PrivacyUtil;

import resources.ViewIds;

/**
 * Shows an account in a row of an account list: its name, masked while the privacy mode is on.
 */
public class AccountRowRenderer {

    public final Context context;

    public AccountRowRenderer(Context context) {
        this.context = context;
    }

    public void bind(View row, Account account) {
        View text = row.findViewById(ViewIds.account_name_text);
        if (!(text instanceof TextView)) {
            text = row;
        }
        if (text instanceof TextView) {
            String name = account != null ? account.displayName() : "";
            boolean masked = PrivacyUtil.isPrivacyMode(BaseUIUtil.findActivity(context));
            ((TextView) text).setText(masked ? PrivacyDisplayMode.MASK.getFormattedText(name) : name);
        }
    }
}
